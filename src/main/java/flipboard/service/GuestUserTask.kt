/*
 * A UserRequest subclass that adds no fields of its own.
 */
package flipboard.service

class GuestUserTask(user: User): UserRequest(user)
