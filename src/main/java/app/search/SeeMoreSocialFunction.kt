/*
 * Wraps seeMoreSocial on SearchDelegate as a (service, position) function value.
 */
package app.search

internal class SeeMoreSocialFunction(private val receiver: SearchDelegate) : (String, Int) -> Unit {
    override fun invoke(service: String, position: Int) {
        receiver.seeMoreSocial(service, position)
    }
}
