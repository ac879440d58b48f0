package flipboard.service

import flipboard.model.FeedItem

object CoverItemUtil {
    /** A section cover can be shown when it has a cover image with a usable url. */
    @JvmStatic
    fun isValidCover(item: FeedItem?): Boolean = item?.coverImage?.hasValidUrl() == true
}
