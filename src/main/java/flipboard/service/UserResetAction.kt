/*
 * A UserRequest that carries only the user and nothing else.
 */
package flipboard.service

class UserResetAction(user: User) : UserRequest(user)
