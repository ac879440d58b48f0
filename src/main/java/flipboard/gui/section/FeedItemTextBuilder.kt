package flipboard.gui.section

import flipboard.model.FeedItem

/** The texts that the section's views show for an item. */
object FeedItemTextBuilder {
    /** The item's title without markup; null when it has none. */
    @JvmStatic
    fun getTitle(item: FeedItem): String? = item.strippedTitle
}
