package referrer

import flipboard.model.ValidClickableItem

/** The Referer that the web views send with the pages they load: the pages are opened from Flipboard. */
object ReferrerUtils {
    /**
     * Every page gets this same referrer, whatever the item or url it was opened from.
     */
    private const val FLIPBOARD_REFERRER = "https://flipboard.com/"

    /** The referrer for the page of [item]: Flipboard. */
    @JvmStatic
    fun referrerForItem(item: ValidClickableItem<*>): String = FLIPBOARD_REFERRER

    /** The referrer for a page opened from [url]'s link. */
    @JvmStatic
    fun referrerForUrl(url: String): String = FLIPBOARD_REFERRER
}
