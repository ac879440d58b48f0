/*
 * Picks the item a Flipboard like should target, returning null when neither the primary item nor
 * the item itself qualifies.
 */
package flipboard.model

import flipboard.service.FlipboardManager

internal class FeedItemItemForFlipboardLikeClosure2(private val feedItem: FeedItem) : () -> FeedItem? {
    override fun invoke(): FeedItem? {
        val primaryItem = feedItem.primaryItem
        // A primary item that is likeable on the flipboard service but has a blank activity id
        // falls through to the check below.
        if (primaryItem.canLike && primaryItem.service == "flipboard") {
            if (!primaryItem.flipboardSocialActivityId.isNullOrBlank())
                return primaryItem
        }

        // Only this fallback needs the current account to be signed in to the item's social
        // service.
        return if (feedItem.canLike && !feedItem.flipboardSocialActivityId.isNullOrBlank() && FlipboardManager.instance.currentAccount.isSignedIn(feedItem.socialServiceName())) feedItem else null
    }
}
