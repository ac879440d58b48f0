/*
 * Builds an item key from its id followed by its hash code read as unsigned, so -1 becomes
 * 4294967295.
 */
package flipboard.service

import flipboard.model.FeedItem

internal object FeedItemKeyTransform : (FeedItem) -> CharSequence {
    override fun invoke(item: FeedItem): CharSequence {
        return item.id + (item.hashCode.toLong() and 0xffffffffL)
    }
}
