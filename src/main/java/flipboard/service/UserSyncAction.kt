/*
 * A UserRequest that carries only the user, with no additional fields.
 */
package flipboard.service

class UserSyncAction(user: User) : UserRequest(user)
