package flipboard.service

/**
 * A request that is associated with both a user account and a section.
 *
 * @param user The user whose account the request is associated with.
 */
class SectionRequest(user: User2, val section: Section) : UserRequest(user)
