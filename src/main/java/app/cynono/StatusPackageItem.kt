/*
 * Wraps a status item, optionally paired with a content item, as a grouped package item.
 * viewTypeFor picks the view type from the size and the content item. The content item, when
 * present, becomes the item passed to GroupedItem; otherwise the status item is passed.
 */
package app.cynono

import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import app.cynono.SectionFeedAdapter.FeedViewTypes.ViewType

class StatusPackageItem(
        val statusItem: StatusItem<FeedItem>,
        contentItem: ValidItem<FeedItem>?,
        size: ValidItem.Size,
        private val number: Int?,
        isInGroup: Boolean
) : GroupedItem(viewTypeFor(size, contentItem), contentItem ?: statusItem, isInGroup) {

    val contentItemWrapper = contentItem?.let { ItemSummary(it) }
    val text: String? = statusItem.text
    /**
     * For example, 3 gives "3.", and a null number leaves the label null.
     */
    val numberLabel: String? = number?.let { "$it." }
    val sectionLinks: List<ValidSectionLink>? = statusItem.sectionLinks

    companion object Factory {

        /**
         * A SectionLinkItem always gives ITEM_STATUS_SECTION. Otherwise Undefined is replaced by
         * SectionFeedAdapter.largeSize; Small then gives ITEM_STATUS_SMALL and any other size
         * gives ITEM_STATUS_MEDIUM.
         */
        fun viewTypeFor(size: ValidItem.Size, contentItem: ValidItem<FeedItem>?) = when (contentItem) {
            is SectionLinkItem -> ViewType.ITEM_STATUS_SECTION
            else -> when (if (size == ValidItem.Size.Undefined) SectionFeedAdapter.largeSize else size) {
                ValidItem.Size.Small -> ViewType.ITEM_STATUS_SMALL
                else -> ViewType.ITEM_STATUS_MEDIUM
            }
        }
    }
}
