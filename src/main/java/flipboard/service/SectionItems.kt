/*
 * Maps a FeedItem to a sequence of its child items, which is empty when items is null.
 */
package flipboard.service

import flipboard.model.FeedItem

internal object SectionItems : (FeedItem) -> Sequence<FeedItem> {
    override fun invoke(it: FeedItem) = it.items?.asSequence()
            ?: emptySequence()
}
