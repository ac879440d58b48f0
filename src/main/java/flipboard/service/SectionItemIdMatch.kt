/*
 * A predicate that accepts FeedItems whose id is equal to the given id.
 */
package flipboard.service

import flipboard.model.FeedItem

internal class SectionItemIdMatch(private val id: String) : (FeedItem) -> Boolean {
    override fun invoke(it: FeedItem) = it.id == id

}
