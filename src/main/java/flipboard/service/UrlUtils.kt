package flipboard.service

import android.net.Uri
import flipboard.model.FeedItem
import java.net.URLDecoder

object UrlUtils {
    /** Item types that have social activity (likes, comments, flips). */
    @JvmField
    val activityTypes: Set<String> = setOf("post", "status", "image", "video", "audio", "album")

    @JvmStatic
    fun decode(value: String?): String? = value?.let { URLDecoder.decode(it, "UTF-8") }

    /** The url without its fragment and trailing slash, with a lower-case scheme and host. */
    @JvmStatic
    fun normalizeUrl(url: String?): String? {
        url ?: return null
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return url.trimEnd('/')
        val path = uri.encodedPath?.trimEnd('/') ?: ""
        val query = uri.encodedQuery?.let { "?$it" } ?: ""
        return "$scheme://${uri.encodedAuthority?.lowercase() ?: ""}$path$query"
    }

    /** The item to show for a feed item: the item it stands for. */
    @JvmStatic
    fun resolveItem(item: FeedItem?): FeedItem? = item?.primaryItem
}
