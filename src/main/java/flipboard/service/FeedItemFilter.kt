package flipboard.service

import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable

/** The items the user doesn't see (hidden or muted); [contentUpdates] tells when the user hides another. */
class FeedItemFilter(private val manager: FlipboardManager) {
    val contentUpdates = ContentUpdates()

    fun isHidden(item: FeedItem, logged: Boolean): Boolean = manager.user.isItemHidden(item)

    inner class ContentUpdates {
        val observable: Observable<Any> get() = manager.user.itemMessageBus.events().map { it }
    }
}
