/*
 * A predicate that is true for a FeedItem whose id equals the captured id.
 */
package flipboard.service

import flipboard.model.FeedItem

internal class SectionItemIdFilter(private val id: String) : (FeedItem) -> Boolean {
    override fun invoke(it: FeedItem) = it.id == id
}
