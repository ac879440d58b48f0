package app.cynono

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.cynono.SectionFeedAdapter.FeedViewTypes.ViewType
import flipboard.gui.board.FeedPage
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.Image
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.AdTracker.AdHolder
import flipboard.service.AdTracker.AdItemData
import flipboard.service.Section

/**
 * One row of a section feed.
 *
 * @property isInvalid the row has no content to show
 * @property isList the row is part of a list (a franchise), whose rows are separated by [DividerItem]s
 * @property isListItem the row is an item inside such a list: it draws no spacing of its own
 * @property sectionCover the cover of the section the row belongs to, if any
 */
abstract class PackageItem(
    val viewType: ViewType,
    val isInvalid: Boolean,
    val isList: Boolean,
    val isListItem: Boolean,
    val sectionCover: SectionCoverItem<FeedItem>?
) : FeedPage {
    /** Set once brand safety checked the item: ads then may be placed next to it. */
    var isInAdRange = false
        private set

    fun setBrandSafetyChecked(checked: Boolean) {
        isInAdRange = checked
    }

    /** Whether the row is separated from a neighbouring list row by a [DividerItem]. */
    fun isDividerItem(): Boolean = isList && !isInvalid

    fun hasTopDivider(): Boolean = !isListItem

    fun hasBottomDivider(): Boolean = !isListItem
}

/** Holder of a feed row's view. */
abstract class PackageItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(packageItem: PackageItem, section: Section)
}

typealias BaseItemViewHolder = PackageItemHolder

/** A row whose content items are checked for brand safety. */
interface BrandSafetyAware {
    fun setBrandSafetyChecked(checked: Boolean)
}

/** A row after which an ad may be placed. */
interface AdSafeItem {
    val isInAdRange: Boolean
}

/** A row that can be expanded to show more. */
interface Expandable {
    val isExpanded: Boolean
}

/** A row above which no divider is drawn. */
interface NoDividerItem

/** A row showing one content item. */
open class GroupedItem(viewType: ViewType, val item: ValidItem<FeedItem>, override val isInGroup: Boolean) :
    PackageItem(viewType, isInvalid = false, isList = isInGroup, isListItem = isInGroup, sectionCover = null),
    GroupAware, BrandSafetyAware, AdSafeItem

/** A row showing several content items together. */
abstract class MultiItemGroup(viewType: ViewType, val items: List<ValidItem<FeedItem>>) :
    PackageItem(viewType, isInvalid = false, isList = false, isListItem = false, sectionCover = null),
    BrandSafetyAware, AdSafeItem

/** The first items of a home carousel feed, grouped in one row. */
class ItemGroup(items: List<ValidItem<FeedItem>>) : MultiItemGroup(ViewType.ITEM_HOME_CAROUSEL_COVER, items) {
    companion object {
        /** Items with an image can be grouped. */
        fun canGroup(item: ValidItem<FeedItem>): Boolean = item.legacyItem.availableImage != null
    }
}

/** A content row replaced by its updated content (e.g. a muted item), keeping the original to restore it. */
class UpdatedItem(val groupedItem: GroupedItem, val index: Int) :
    PackageItem(ViewType.HIDDEN_ITEM, isInvalid = false, isList = false, isListItem = false, sectionCover = null)

class DividerItem : PackageItem(ViewType.DIVIDER, isInvalid = false, isList = false, isListItem = false, sectionCover = null)

class FeedActionsItem(val isEditionFeed: Boolean) :
    PackageItem(ViewType.FEED_ACTIONS, isInvalid = false, isList = false, isListItem = false, sectionCover = null), ItemMarker

class SponsorHeaderItem(val name: String?, val image: ValidImage?) :
    PackageItem(ViewType.SPONSOR_HEADER, isInvalid = false, isList = false, isListItem = false, sectionCover = null), ItemMarker

class ProfileFeedHeaderItem :
    PackageItem(ViewType.FEED_HEADER_PROFILE, isInvalid = false, isList = false, isListItem = false, sectionCover = null), ItemMarker

class TopicFeedHeaderItem(val parentSection: Section?, val subsections: List<ValidSectionLink>?, val showHeader: Boolean) :
    PackageItem(ViewType.FEED_HEADER_TOPIC, isInvalid = false, isList = false, isListItem = false, sectionCover = null), ItemMarker

class FranchiseCarouselItem(val franchise: FranchiseItem<FeedItem>, val sectionLinkItems: List<SectionLinkItem<FeedItem>>) :
    MultiItemGroup(ViewType.FRANCHISE_CAROUSEL, sectionLinkItems)

class FranchiseSingleItem(val franchise: FranchiseItem<FeedItem>, val sectionLinkItem: SectionLinkItem<FeedItem>) :
    GroupedItem(ViewType.FRANCHISE_SINGLE, sectionLinkItem, false)

/** The condensed header of a package (a section cover). */
class PackageHeaderItem(coverItem: SectionCoverItem<FeedItem>, val showFollowButton: Boolean) :
    SectionCoverPackageItem(ViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {
    val isAuthorVerified: Boolean = coverItem.legacyItem.verifiedType != null
}

/** A post-like item: a title, images and its source. */
class GenericItem(
    viewType: ViewType,
    item: ValidItem<FeedItem>,
    isInGroup: Boolean,
    val images: List<ValidImage>?,
    val label: String?,
    val text: CharSequence?,
    val dateText: CharSequence?,
    val sectionLink: ValidSectionLink?,
    val sectionName: String?,
    val isFeatured: Boolean
) : GroupedItem(viewType, item, isInGroup)

/** A storyboard (or other section link) item shown with its own image. */
class FeedPackageItem(val item: FeedItem, override val isInGroup: Boolean, val image: Image?) :
    PackageItem(ViewType.ITEM_SECTION_STORYBOARD, isInvalid = false, isList = false, isListItem = false, sectionCover = null),
    GroupAware

/** A storyboard item shown on its own, outside of a feed's groups. */
class SimplePackageItem(val item: FeedItem, val image: Image?) :
    PackageItem(ViewType.ITEM_SECTION_STORYBOARD, isInvalid = false, isList = false, isListItem = false, sectionCover = null)

/** A card of recommended magazines or topics: a group shown as one item. */
class RecommendedItemsCard(viewType: ViewType, val franchise: FranchiseItem<FeedItem>) : MultiItemGroup(viewType, franchise.items)

/** An ad row. */
abstract class AdItem<T : AdItemData>(viewType: ViewType, val adItemData: T) :
    PackageItem(viewType, isInvalid = false, isList = false, isListItem = false, sectionCover = null), NoDividerItem {
    /** How many items later (or earlier, if negative) than planned the ad was placed. */
    var placementOffset = 0
    val drift: Int get() = placementOffset
    /** The ad as the ad manager holds it. */
    val adHolder: AdHolder? get() = adItemData as? AdHolder
}

typealias PackageAdItem<T> = AdItem<T>

/** An ad row showing the ad's own view. */
open class AdPackageItem(viewType: ViewType, val ad: AdItemData) : AdItem<AdItemData>(viewType, ad)

class NoAdItem(ad: AdItemData) : AdItem<AdItemData>(ViewType.AD_NO_AD, ad)

class VastFloaterAdItem(ad: AdItemData) : AdItem<AdItemData>(ViewType.AD_SHADOW, ad)

class MraidAdItem(ad: AdItemData) :
    AdPackageItem(if (ad.ad.item?.isMraidFullBleed == true) ViewType.AD_MRAID_FULL_PAGE else ViewType.AD_MRAID, ad)

class DfpUnifiedAdItem(ad: AdItemData) : AdItem<AdItemData>(ViewType.AD_CONSTRUCTED_NATIVE_DFP, ad)

class SponsoredStoryboardAdItem(ad: AdItemData) : AdItem<AdItemData>(ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, ad) {
    val storyboardItem: FeedItem = ad.ad.item!!
}

class NativeAdItem(ad: AdItemData) : AdItem<AdItemData>(ViewType.AD_CONSTRUCTED_NATIVE, ad)

class VastAdItem(ad: AdItemData) : AdItem<AdItemData>(ViewType.AD_VAST, ad)

/** A row of a section feed, as the section page names it. */
typealias FeedListItem = PackageItem

/** A row showing a carousel of items. */
typealias CarouselItem = FranchiseCarouselItem

/** The content items the rows show. */
fun List<PackageItem>.toFeedItems(): List<FeedItem> {
    val feedItems = mutableListOf<FeedItem>()
    forEach { row -> ItemTraverser.visitItems(row, 1) { feedItems.add(it.legacyItem) } }
    return feedItems
}

/** How many content items the rows show. */
fun List<PackageItem>.countContentItems(): Int = sumOf { ItemTraverser.getSpan(it) }

/** The item body of a status row: the same binding as an item's attribution. */
typealias ItemContentView = AttributionBinder
