package sectionlink

import flipboard.model.FeedItem

object SectionLinks {
    /** Whether the group [item] links to shops that pay a commission, so its header must say so. */
    @JvmStatic
    fun fromLegacyItem(item: FeedItem): Boolean = item.additionalUsage?.get("commission_notice") == true
}
