package flipboard.service

/**
 * A request that is associated with a user account but not with a section.
 *
 * @param user The user whose account the request is associated with.
 */
class UserOnlyRequest(user: User2) : UserRequest(user)
