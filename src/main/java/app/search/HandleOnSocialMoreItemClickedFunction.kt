/*
 * Wraps handleOnSocialMoreItemClicked on SearchDelegate as a String-taking function, passing the
 * service through.
 */
package app.search

internal class HandleOnSocialMoreItemClickedFunction(private val receiver: SearchDelegate) : (String) -> Unit {
    override fun invoke(service: String) {
        receiver.handleOnSocialMoreItemClicked(service)
    }
}
