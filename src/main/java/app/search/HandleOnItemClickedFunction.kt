/*
 * Lets handleOnItemClicked on SearchDelegate be passed as a (position, item) function value,
 * forwarding each call to the receiver unchanged.
 */
package app.search

import flipboard.model.SearchResultItem

internal class HandleOnItemClickedFunction(private val receiver: SearchDelegate) : (Int, SearchResultItem) -> Unit {
    override fun invoke(position: Int, item: SearchResultItem) {
        receiver.handleOnItemClicked(position, item)
    }
}
