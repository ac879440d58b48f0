package notifications

import flipboard.model.FeedItem
import flipboard.model.Image

/**
 * A row of the notifications list: a notification (0), a header (1), the loading row (2) or the network error row (4).
 * Only notification rows carry the server's item; the others carry an empty one.
 */
internal class NotificationItem(val viewType: Int, val feedItem: FeedItem = FeedItem(), val headerText: String? = null) {
    companion object {
        fun notification(feedItem: FeedItem) = NotificationItem(0, feedItem)
        fun header(text: String) = NotificationItem(1, headerText = text)
        fun loading() = NotificationItem(2)
        fun error() = NotificationItem(4)
    }
}

/** What a notification tells about: the item's type as the server names it. */
internal enum class NotificationType(val key: String) {
    TYPE_FOLLOW_YOU("follow"),
    TYPE_INVITE_ACCEPT("inviteAccept"),
    TYPE_ADD("add"),
    TYPE_RETWEET("retweet"),
    TYPE_LIKE("like"),
    TYPE_COMMENT("comment");

    companion object {
        fun of(type: String?): NotificationType? = values().firstOrNull { it.key == type }
    }
}

internal val FeedItem.notificationType: NotificationType?
    get() = NotificationType.of(type)

/** The image of the content the notification is about. */
internal val FeedItem.contentImage: Image?
    get() = availableImage

/** The title of the content the notification is about. */
internal val FeedItem.contentTitle: String?
    get() = title

internal val FeedItem.imageUrl: String?
    get() = availableImage?.getBestFitUrl(Int.MAX_VALUE, Int.MAX_VALUE)
