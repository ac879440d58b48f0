/*
 * Converts the item's text to plain text, giving null when the text is null.
 */
package flipboard.model

import util.toPlainText

internal class FeedItemPlainTextClosure2(private val feedItem: FeedItem) : () -> String? {
    override fun invoke(): String? {
        return feedItem.text?.toPlainText()
    }
}
