/*
 * Wraps seeMoreNavigate on SearchDelegate as a function value that forwards the moreResult string.
 */
package app.search

internal class SeeMoreNavigateFunction(private val receiver: SearchDelegate) : (String) -> Unit {
    override fun invoke(moreResult: String) {
        receiver.seeMoreNavigate(moreResult)
    }
}
