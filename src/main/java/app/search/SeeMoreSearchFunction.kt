/*
 * Exposes seeMoreSearch on SearchDelegate as a (category, title, position) function, passing all
 * three arguments in order.
 */
package app.search

internal class SeeMoreSearchFunction(private val receiver: SearchDelegate) : (String, String, Int) -> Unit {
    override fun invoke(category: String, title: String, position: Int) {
        receiver.seeMoreSearch(category, title, position)
    }
}
