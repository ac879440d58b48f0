/*
 * A UserRequest subclass that also carries a magazine's remote id.
 */
package flipboard.service

class MagazineRequest(user: User, val magazineRemoteId: String) : UserRequest(user)
