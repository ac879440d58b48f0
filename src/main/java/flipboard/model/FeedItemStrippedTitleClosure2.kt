/*
 * Converts the item's title to plain text, giving null when the title is null.
 */
package flipboard.model

import util.toPlainText

internal class FeedItemStrippedTitleClosure2(private val feedItem: FeedItem) : () -> String? {
    override fun invoke(): String? {
        return feedItem.title?.toPlainText()
    }
}
