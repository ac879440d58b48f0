package flipboard.util

import android.content.Context
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import json.SerializableBase

/** The metering of paywalled articles: what a magazine page shows at the end of a paywalled article. */
object MeteringHelper {
    /** The footer's data, as the page reads it (flipboardMagazineData): the article's service and the reader's standing there. */
    class MeteringFooter(
        @JvmField val service: String?,
        @JvmField val signedIn: Boolean,
        @JvmField val subscriptionStatus: String?
    ) : SerializableBase()

    /** The footer of [item]'s page; null when the article has no paywall. */
    @JvmStatic
    fun getFooter(context: Context, item: FeedItem): MeteringFooter? {
        if (!item.paywall) {
            return null
        }
        val service = item.contentService ?: item.service
        val user = FlipboardManager.instance.accountManager
        return MeteringFooter(service, user.getAccount(service) != null, user.getSubscriptionStatus(service))
    }
}
