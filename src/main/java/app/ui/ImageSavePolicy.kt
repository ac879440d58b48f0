@file:JvmName("ImageSavePolicyKt")

package app.ui

import flipboard.model.FeedItem
import flipboard.service.AppConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

/**
 * Checks if an item's image can be saved
 *
 * @return true if the item's image can be saved, false if not.
 */
fun FeedItem.canSaveImage(): Boolean {
    val image = availableImage
    var result = canSaveImage && image != null && image.canSaveImage
    // Without a source URL the image is never savable. An unparsable URL skips the blacklist and
    // keeps the flag-based result; a host match forces false.
    val url = sourceURL ?: return false

    val source = url.toHttpUrlOrNull()?.host?.lowercase(Locale.getDefault()) ?: return result
    for (domain in AppConfig.current().photoSaveDomainBlacklist) {
        // "www." is removed from the blacklisted domain only, then compared with the whole host
        if (source == domain.replace(Regex("www."), "")) {
            result = false
            break
        }
    }
    return result
}

object ImageSavePolicy {
    /** Whether the image of [item] can be saved. */
    @JvmStatic
    fun isAllowed(item: FeedItem): Boolean = item.canSaveImage()
}
