/*
 * Maps one validated feed item to the package item the section feed adapter renders, choosing a
 * view type by the item's class and size. Most items become a GenericItem filled from an
 * ItemSummary. Covers, statuses, storyboard links and recommendation groups get their own package
 * items. A null result means the item gets no row.
 */
package app.cynono

import app.cynono.SectionFeedAdapter.FeedViewTypes.ViewType
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ImageItem
import flipboard.model.NglFeedConfig
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.Section

/** Builds the feed row that shows a content item. */
object ItemFactory {
    fun create(
        size: ValidItem.Size,
        item: ValidItem<FeedItem>,
        section: Section,
        parentSection: Section?,
        nglFeedConfig: NglFeedConfig?,
        width: Int,
        height: Int,
        groupItem: FranchiseItem<FeedItem>?,
        numberInFeed: Int?,
        isSameMainItem: Boolean
    ): PackageItem? {
        val isInGroup = groupItem != null
        val number = numberInFeed
        return when (item) {
            // The cover's main item is already shown by the first item.
            is SectionCoverItem<*> -> if (isSameMainItem) null
                else CoverHeaderItem(item as SectionCoverItem<FeedItem>, parentSection == null, nglFeedConfig != null)
            is StatusItem<*> -> StatusPackageItem(item as StatusItem<FeedItem>, null, size, number, isInGroup)
            is SectionLinkItem<*> -> if ((item as SectionLinkItem<FeedItem>).isStoryboardSection) {
                // A storyboard link becomes a feed package item of the linked legacy item with its
                // available image, instead of an ITEM_SECTION generic row.
                FeedPackageItem(item.legacyItem, isInGroup, item.legacyItem.availableImage)
            } else {
                genericItem(ViewType.ITEM_SECTION, item, isInGroup, number)
            }
            is FranchiseItem<*> -> when ((item as FranchiseItem<FeedItem>).groupType) {
                // Recommendation groups become cards whatever their size; other group types fall
                // through to a post of the given size.
                FranchiseItem.GROUP_TYPE_RECOMMENDED_MAGAZINES -> RecommendedItemsCard(ViewType.RECOMMENDED_MAGAZINES_CARD, item)
                FranchiseItem.GROUP_TYPE_RECOMMENDED_TOPICS -> RecommendedItemsCard(ViewType.RECOMMENDED_TOPICS_CARD, item)
                else -> genericItem(postViewType(size), item, isInGroup, number)
            }
            is VideoItem<*> -> genericItem(if (size == ValidItem.Size.Small) ViewType.ITEM_VIDEO_SMALL else ViewType.ITEM_VIDEO_MEDIUM, item, isInGroup, number)
            is ImageItem<*> -> genericItem(ViewType.ITEM_IMAGE, item, isInGroup, number)
            else -> genericItem(postViewType(size), item, isInGroup, number)
        }
    }

    /**
     * Undefined is first replaced by the adapter's large size. For example, Undefined with
     * largeSize Large gives ITEM_POST_LARGE, and any size other than Small or Large gives
     * ITEM_POST_MEDIUM.
     */
    private fun postViewType(size: ValidItem.Size): ViewType =
        when (if (size == ValidItem.Size.Undefined) SectionFeedAdapter.largeSize else size) {
            ValidItem.Size.Small -> ViewType.ITEM_POST_SMALL
            ValidItem.Size.Large -> ViewType.ITEM_POST_LARGE
            else -> ViewType.ITEM_POST_MEDIUM
        }

    private fun genericItem(viewType: ViewType, item: ValidItem<FeedItem>, isInGroup: Boolean, number: Int?): GenericItem {
        val summary = ItemSummary(item)
        // The number in the feed becomes the label text, so a null number gives no label; a
        // missing image gives a null list, not an empty one.
        return GenericItem(
            viewType, item, isInGroup,
            images = summary.image?.let { listOf(it) },
            label = number?.toString(),
            text = summary.title,
            dateText = summary.durationText,
            sectionLink = summary.authorSectionLink,
            sectionName = summary.authorName,
            isFeatured = summary.isHighQuality
        )
    }
}
