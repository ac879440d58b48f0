/*
 * A UserRequest subclass that adds nothing beyond the user.
 */
package flipboard.service

class UserOnlyTask(user: User): UserRequest(user)
