/*
 * A UserRequest for a user that also carries a board's remote id.
 */
package flipboard.service

class BoardAction(user: User, val boardRemoteId: String) : UserRequest(user)
