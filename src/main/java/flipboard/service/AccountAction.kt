/*
 * A UserRequest for a user that also carries an Account.
 */
package flipboard.service

class AccountAction(user: User, val account: Account) : UserRequest(user)
