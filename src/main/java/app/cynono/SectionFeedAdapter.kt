package app.cynono

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import app.ui.Logger
import app.ui.SectionActions
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafety
import flipboard.gui.board.BrandSafetyResult
import flipboard.gui.board.FeedPage
import flipboard.gui.section.PageViewTracker
import flipboard.model.Ad
import flipboard.model.AuthorCore
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ItemCore
import flipboard.model.NglFeedConfig
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage
import flipboard.model.toValidItem
import flipboard.service.AdTracker.AdItemData
import flipboard.service.BriefingAdManager
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicReference
import sectionlink.SectionLinks
import quaravan.QuaraVanView
import util.ViewUtils

/**
 * A List adapter that transforms received [ValidItem]s into curated [PackageItem]s. The received
 * items that are unsupported will be ignored.
 *
 * @property layoutManager the linear layout manager set on the RecyclerView that uses this adapter.
 *   This is required to determine which PackageItems are currently visible on screen.
 */
class SectionFeedAdapter(private val context: Context,
                         private val layoutManager: LinearLayoutManager,
                         private val adManager: BriefingAdManager,
                         private val section: Section,
                         private val parentSection: Section?,
                         private val subsections: List<ValidSectionLink>?,
                         private val subsectionsBarState: QuaraVanView.SavedState?,
                         private val actionHandler: SectionActions,
                         private val adEventHandler: AdEvents.AdListener,
                         private val nglFeedConfig: NglFeedConfig?,
                         private val isInHomeCarousel: Boolean,
                         private val recyclerViewWidth: Int,
                         private val recyclerViewHeight: Int,
                         private val sectionViewUsageTracker: PageViewTracker)
    : RecyclerView.Adapter<PackageItemHolder>() {

    /**
     * Holds a magazine cover until the next item arrives or populationFinished runs.
     */
    private var sectionCover: SectionCoverItem<FeedItem>? = null
    private var isSameMainItem = false
    val itemDecoration = DividerDecoration()
    val items = mutableListOf<PackageItem>()
    /**
     * Holds at most 3 groupable items while the home carousel collects its first rows.
     */
    private val pendingItems = mutableListOf<ValidItem<FeedItem>>()
    /**
     * Cleared once the first items are grouped or flushed. Only reset sets it back.
     */
    private var isCollectingFirstItems = true
    /** The position in the internal [items] list where the first non-cover item was added. Set to -1 as invalid to begin. */
    private var firstNonCoverIndex = -1

    val itemSpacing = context.resources.getDimensionPixelSize(R.dimen.package_item_spacing)

    /**
     * Retrieves the entire collection of items that represent the content of this section (usually same as what is being displayed).
     *
     * This copy is so that it is "stable," that is, not going to be cleared and/or modified if the section gets cleared and replaced.
     */
    fun getItemsCopy() : List<PackageItem> = items.toList()

    /**
     * Retrieves the source URLs of the content items starting right before the next ad insertion
     * index, limited to the ad insertion range.
     */
    fun getBlockedRecaps(lastShownItemIndex: Int) : List<String> {
        // Firstly, fetch the "ad insert range"
        val adInsertionRange = AdHelper.getAdInsertionRangeNgl()

        // Then, look for the next ad insertion index
        val nextAdInsertIndex : Int = findAdInsertIndex(lastShownItemIndex)

        // Fetch the range of items in scope
        val itemsInRange = items.subList((nextAdInsertIndex - 1).coerceAtLeast(0), this.items.size)

        // itemsInRange starts one row before the next ad insert index. When there is no index (-1)
        // it starts at 0 and covers the whole list.
        val validItems = mutableListOf<ValidItem<FeedItem>?>()

        // Collect the content items of every brand safety aware item in range
        itemsInRange.forEach { item ->
            validItems.addAll(
                    when (item) {
                        // Only BrandSafetyAware rows contribute. The other branches pick out their
                        // items by kind.
                        !is BrandSafetyAware -> listOf()
                        // Multi-item groups contribute all of their items
                        is MultiItemGroup -> item.items
                        is GroupedItem -> listOf(item.item)
                        is SponsoredStoryboardAdItem -> listOf(item.storyboardItem.toValidItem())
                        else -> listOf()
                    }
            )
        }

        val sourceUrls = validItems
                // Map down to the source URL of each feed item
                .mapNotNull { item -> item?.legacyItem?.sourceURL }

        // Items without a source URL are dropped before the limit. At most adInsertionRange URLs
        // come back, fewer if the rows run out.
        return sourceUrls.take(adInsertionRange)
    }

    fun getFirstVisibleFeedItem() : ValidItem<FeedItem>? {
        if (itemCount <= 0) {
            return null
        }

        // Completely visible positions are -1 when no row is fully on screen. Clamping then falls
        // back to row 0.
        val firstVisibleIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
        val lastVisibleIndex =
                layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)

        // Only the first content row in the span counts, and for a group only its first item.
        return items
                .subList(firstVisibleIndex, lastVisibleIndex + 1)
                .firstOrNull {
                    // For multi-item groups, only the first ValidItem of that block is taken.
                    (it is GroupedItem) || (it is MultiItemGroup)
                }
                .let {
                    when(it) {
                        is GroupedItem -> it.item
                        is MultiItemGroup -> it.items.firstOrNull()
                        else -> null
                    }

                }
    }

    /** The [count] rows that come after the last visible one. */
    fun getUpcomingItems(count: Int): List<PackageItem> {
        // The clamp turns a missing last visible position (-1) into a start at 0. A list scrolled
        // to its end, or a count of 0, gives an empty result.
        val start = (layoutManager.findLastVisibleItemPosition() + 1).coerceIn(0, items.size)
        // The result is copied, unlike getVisibleItems, so later adapter changes do not alter it.
        return items.subList(start, (start + count).coerceAtMost(items.size)).toList()
    }

    /** Redraws the rows showing [item], passing [payload] to their holders. */
    fun updateItem(item: FeedItem, payload: Any? = null) {
        // Items without an id, and items not shown in any row, are ignored.
        val position = findPositionOfItem(item.id ?: return)
        if (position != -1) notifyItemChanged(position, payload)
    }

    /** The height of the header rows (cover, feed headers) laid out at the top of the list. */
    fun topOffset(): Int = (0 until layoutManager.childCount)
        .mapNotNull { layoutManager.getChildAt(it) }
        .filter { items.getOrNull(layoutManager.getPosition(it)) is ItemMarker }
        .sumOf { it.height }

    /** Removes the rows of ads that turned out to have no ad. */
    fun removeAdPlaceholders() = removeItemsAt(items.indices.filter { items[it] is NoAdItem }.toSet())

    /** The row the user is on: the one at [index], else the nearest one. */
    fun getPage(index: Int): FeedPage = items[index.coerceIn(0, items.lastIndex)]

    /** The ids of the content items shown up to [lastShownIndex]. */
    fun getItemIds(lastShownIndex: Int): List<String> =
        getVisibleItems().filter { items.indexOf(it) <= lastShownIndex }.toFeedItems().mapNotNull { it.id }

    fun getVisibleItems(extraItemsThreshold: Int = 0): List<PackageItem> =
        if (itemCount == 0) {
            emptyList()
        } else {
            val first = layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold
            val last = layoutManager.findLastVisibleItemPosition() + extraItemsThreshold
            val start = first.coerceIn(0, itemCount - 1)
            val end = last.coerceIn(0, itemCount - 1)

            // subList is a view of items, not a copy, so it must not be used after items changes.
            items.subList(start, end + 1)
        }

    /**
     * Returns the number of rows added: 1 when there is a sponsor name, else 0.
     */
    private fun addSponsorHeader(s: Section): Int {
        val sponsor = s.meta.sponsoredAuthor
        return if (sponsor == null || sponsor.authorDisplayName.isNullOrBlank()) {
            0
        } else {
            logger.d("[${s.displayTitle}] + ${items.size} (SponsorHeader)")
            appendEntry(SponsorHeaderItem(sponsor.authorDisplayName, sponsor.authorImage?.toValidImage()))

            1
        }
    }

    /**
     * Adds a header for the given Section if applicable: a profile, topic or community header.
     * Returns the number of items added.
     */
    private fun addSectionHeader(s: Section): Int =
        if (s.isProfileSidebarVisible) {
            logger.d("[${s.displayTitle}] + ${items.size} (ProfileFeedHeader)")
            appendEntry(ProfileFeedHeaderItem())

            1
        } else if (s.isTopicFeed || (s.isBoard && !s.isBoardWithoutRootTopic)) {
            logger.d("[${s.displayTitle}] + ${items.size} (TopicFeedHeader)")
            appendEntry(TopicFeedHeaderItem(parentSection, subsections, parentSection?.hasItemFromRemote()?: false))

            1
        } else if (s.isCommunity) {
            logger.d("[${s.displayTitle}] + ${items.size} (CommunityFeedHeader)")
            appendEntry(CommunityHeaderItem())

            1
        } else {
            0
        }


    private fun addFeedItem(item: ValidItem<FeedItem>) {
        val originalItemsCount = items.size
        var toInsert: Int

        // Headers come only with the first item added to an empty list: the sponsor header, then
        // either a cover or a section header.
        toInsert = if (originalItemsCount == 0) addSponsorHeader(section) else 0

        val needAddFarmersMarketNglCover = originalItemsCount == 0 && nglFeedConfig != null
        val needAddMagazineCover = originalItemsCount == 0 && section.isMagazine && item !is SectionCoverItem<FeedItem>

        toInsert += if (parentSection == null
                && (needAddFarmersMarketNglCover || needAddMagazineCover)) {
            // add section cover for magazines
            val imageFromConfig = nglFeedConfig?.headerImageURL?.let {
                ValidImage.create(imageUrl = it)
            }
            val authorSectionLinkFromConfig = nglFeedConfig?.headerAuthorRemoteId?.let {
                ValidSectionLink(it)
            }
            val authorImageFromConfig = nglFeedConfig?.headerAuthorAvatarURL?.let {
                ValidImage.create(url = it)
            }

            // When the incoming item is itself the cover, only the merged cover is added, not the
            // item a second time. Config values win over the item's own.
            if (item is SectionCoverItem<FeedItem>) {
                // If item is already a SectionCoverItem, use its attributes and override with data
                // from NGL header
                val toAdd = item.copy(
                    image = imageFromConfig ?: item.image,
                    description = nglFeedConfig?.headerDescription ?: item.description,
                    author = item.author.copy(
                        nglFeedConfig?.headerAuthorName ?: item.authorDisplayName,
                        authorSectionLinkFromConfig ?: item.authorSectionLink,
                        authorImageFromConfig ?: item.authorImage
                    )
                )

                addItemsFor(items, toAdd)
            } else {

                // Otherwise, create a SectionCoverItem from either NGL header attributes or the
                // section author and legacy section.
                val authorDisplayName =
                    nglFeedConfig?.headerAuthorName ?: section.authorName

                // The cover needs a backing FeedItem. This one only carries the author name.
                val syntheticItem = FeedItem().apply {
                    type = "synthetic-section-cover"
                    this.authorDisplayName = authorDisplayName
                }
                val itemCore = ItemCore<FeedItem>(
                    "synthetic-section-cover",
                    null,
                    syntheticItem,
                    null,
                    false,
                    null,
                    null,
                    "default",
                    null,
                    null,
                    null,
                    false
                )

                // Create the SectionCoverItem using NGL config and section data
                val itemToAdd = SectionCoverItem<FeedItem>(
                    itemCore,
                    section.remoteId,
                    section.displayTitle?: "",
                    imageFromConfig,
                    null,
                    nglFeedConfig?.headerDescription ?: section.tocSection.description,
                    AuthorCore(
                        authorDisplayName,
                        authorSectionLinkFromConfig ?: section.userId?.let {
                            ValidSectionLink(Section.remoteIdForUsername(it))
                        },
                        authorImageFromConfig ?: (section.meta.authorImage?.toValidImage()),
                        section.meta.authorUsername
                    )
                )

                val coverInsertionCount: Int = addItemsFor(items, itemToAdd)

                coverInsertionCount + addItemsFor(items, item)
            }
        } else {
            // Rows in the home carousel never get a section header.
            val headerCount = if (originalItemsCount == 0 && !isInHomeCarousel)
                addSectionHeader(parentSection ?: section) else 0

            headerCount + addItemsFor(items, item)
        }

        // One notification covers everything added above, starting at the old end of the list.
        if (toInsert > 0) {
            notifyItemRangeInserted(originalItemsCount, toInsert)
        }
    }

    /**
     * Builds [PackageItem] implementation(s) from the [ValidItem] and adds them to the backing [items]
     * dataset. Returns the number of [PackageItem] added.
     */
    private fun addItemsFor(target: MutableList<PackageItem>, validItem: ValidItem<FeedItem>): Int {
        // "Single Item" Groups are like a regular ValidItem, and thus the code should treat them that way.
        var insertCount: Int

        if (validItem is FranchiseItem<FeedItem> && !validItem.showAsSingleItem) {
            val items = validItem.items

            // Fetch all items that are section link items
            val grouped = items.filterIsInstance<SectionLinkItem<FeedItem>>()

            // add a combined carousel item
            if (grouped.size > 1 && validItem.preferredLayoutStyle == "carousel") {
                target.add(
                    FranchiseCarouselItem(
                        validItem,
                        grouped
                    )
                )
                return 1 // we treat franchise as a single item
            }

            if (grouped.size == 1 && section.isDynamicTodayOrEdition) {
                target.add(
                    FranchiseSingleItem(
                        validItem,
                        grouped.first()
                    )
                )
                return 1
            }

            // Add the group header first.
            val groupHeaderTitle = validItem.title
            insertCount = if (groupHeaderTitle.isNullOrBlank()) {
                0
            } else {
                logger.d("[${section.displayTitle}] + ${target.size} (GroupHeader: ${validItem.title})")
                val toAdd =
                    FranchiseHeaderItem(
                        validItem,
                        SectionLinks.fromLegacyItem(validItem.legacyItem)
                    )
                target.add(
                    toAdd
                )
                1
            }

            val isNumberedGroup = validItem.numbered
            var itemNumber = 1

            // index also counts muted entries. The Large fallback goes only to the group's first
            // entry, and no entry gets it if that one is muted. itemNumber goes up only for rows
            // actually added.
            items.forEachIndexed { index, item ->
                // Skip muted items
                if (!section.isItemMuted(item.legacyItem)) {
                    // Include the item inside the group.
                    val size = item.displaySize ?: validItem.displaySize
                    ?: (if (index == 0) ValidItem.Size.Large else ValidItem.Size.Small)
                    val numberInFranchise = if (isNumberedGroup) itemNumber else null

                    val toAdd = createItem(size, item, validItem, numberInFranchise)
                    if (toAdd != null) {
                        logger.d("[${section.displayTitle}] + ${target.size} (${toAdd::class.java.simpleName}${if (toAdd is GroupedItem) ": ${toAdd.item.type}" else ""})")
                        appendEntry(toAdd)
                        insertCount += 1
                        itemNumber++
                    }
                }
            }

            // If this group header has a see more link, include an item for it.
            if (validItem.sectionLink != null) {
                target.add(SeeMorePackageItem(
                    validItem
                ))
                insertCount += 1
            }
        } else {

            // This is set once, at the first non-cover item, and only reset clears it. Covers and
            // headers placed before it do not count toward the numbering.
            if (firstNonCoverIndex == -1 && validItem !is SectionCoverItem<*>) {
                // Set the index to where the first non-cover item will show up within our items list
                firstNonCoverIndex = target.size
            }

            // See if we need to apply first 10 as Large tiles
            val needsLargeTilesFor10Items = nglFeedConfig?.numberFirst10Items ?: false

            // Is this item within the first 10 items after the first non-cover item?
            val isWithinFirst10Items = firstNonCoverIndex != -1
                && target.size < firstNonCoverIndex + 10

            // Example: cover and header sit at 0 and 1, so firstNonCoverIndex is 2. Rows at 2
            // through 11 get numbers 1 through 10 and Large size, and the row at 12 is Small with
            // no number. The number counts list rows from firstNonCoverIndex, not feed items.
            val itemNumberInList = if (needsLargeTilesFor10Items && isWithinFirst10Items) {
                // Then get the number of our item in the list
                target.size + 1 - firstNonCoverIndex
            } else {
                // Otherwise set a null number because we don't want to show a number on this card item
                null
            }

            // If this item was added outside of the first 10 items, show it small.
            val size = when {
                needsLargeTilesFor10Items-> {
                    if (isWithinFirst10Items) {
                        ValidItem.Size.Large
                    } else {
                        ValidItem.Size.Small
                    }
                }
                else -> {
                    // Otherwise, use the provided size
                    validItem.displaySize ?: ValidItem.Size.Undefined
                }
            }

            val toAdd: PackageItem? = createItem(size, validItem, numberInFeed = itemNumberInList)

            insertCount = if (toAdd != null) {
                logger.d("[${section.displayTitle}] + ${target.size} (${toAdd::class.java.simpleName}${if (toAdd is GroupedItem) ": ${toAdd.item.type}" else ""})")
                appendEntry(toAdd)
                1
            } else {
                0
            }
        }

        return insertCount
    }

    /**
     * Tries to create a [PackageItem] from a ValidItem.
     *
     * @param size feed item display Size
     * @param item the item to create a [PackageItem] for
     * @param groupItem the franchise item the item belongs to, if any
     * @param numberInFeed set if the card should show a number.
     */
    private fun createItem(size: ValidItem.Size, item: ValidItem<FeedItem>, groupItem: FranchiseItem<FeedItem>? = null, numberInFeed: Int? = null): PackageItem? =
        if (isInHomeCarousel && !section.isDynamicTodayOrEdition && item is SectionCoverItem<*>) {
            // Covers are left out of the home carousel, except in today or edition feeds.
            null
        } else {
            ItemFactory.create(
                    size,
                    item,
                    section,
                    parentSection,
                    nglFeedConfig,
                    recyclerViewWidth,
                    recyclerViewHeight,
                    groupItem,
                    numberInFeed,
                    isSameMainItem
            )
        }

    /**
     * Add an action item at the bottom of the section feeds.
     */
    private fun addActionsItem() {
        val index = items.size
        // Today and edition feeds always get the actions row. Other feeds get it only outside the
        // home carousel and when they can be shared.
        if (section.isDynamicTodayOrEdition ||
                (!isInHomeCarousel && section.meta.canShare)) {
            appendEntry(FeedActionsItem(section.isEditionFeed))
            notifyItemInserted(index)
            logger.d("[${section.displayTitle}] + $index (PackageActions)")
        }
    }

    /** Helper function to insert a new item to the dataset, separating it from the previous item with a divider if both need one */
    private fun appendEntry(entry: PackageItem) {
        // A DividerItem row is added only between two consecutive rows that both need a divider.
        // The first row, and any row after one that needs no divider, gets none.
        if (entry.isDividerItem()) {
            items.lastOrNull()?.let {
                if (it.isDividerItem()) items.add(DividerItem())
            }
        }
        items.add(entry)
    }

    /**
     * Signals that the [section] has been completely populated with [ValidItem]s. Adds any pending
     * items, the section header if nothing was added, and the actions item.
     */
    fun populationFinished() {
        // This flushes what addIncomingItem still holds: the waiting cover first, then fewer than
        // three groupable items, each as its own row.
        sectionCover?.let { addFeedItem(it) }
        sectionCover = null

        if (pendingItems.isNotEmpty()) {
            pendingItems.forEach { addFeedItem(it) }
            pendingItems.clear()
        }

        // Section might have not published items, which means it could be empty.
        if (items.size == 0 && !isInHomeCarousel) {
            val numInserted = addSectionHeader(parentSection ?: section)
            if (numInserted > 0) {
                notifyItemInserted(0)
            }
        }

        // Section is populated by its items. Action items can be only added at this point.
        addActionsItem()
    }

    /**
     * Clears all items from the adapter and notifies listeners that the dataset has changed.
     */
    fun reset() {
        items.clear()
        pendingItems.clear()
        isCollectingFirstItems = true
        sectionCover = null
        isSameMainItem = false
        firstNonCoverIndex = -1
        // The decoration keys its state by position, so that state is dropped along with the rows.
        itemDecoration.resetSeenPositions()

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The enum ordinal is the view type. onCreateViewHolder maps it back through
     * ViewType.values().
     */
    override fun getItemViewType(position: Int) = items[position].viewType.ordinal

    /**
     * Inserts an item at a specific index
     */
    fun insertItemAt(validItem: ValidItem<FeedItem>, position: Int) {
        // Rows inserted here default to Large and bypass appendEntry, so no divider row is added
        // around them. position must lie in 0..items.size.
        val item = createItem(
            size = validItem.displaySize ?: ValidItem.Size.Large,
            item = validItem
        )

        if (item != null) {
            items.add(position, item)
            notifyItemInserted(position)
            logger.info("Successfully inserted an item at $position.")
        }
    }

    /**
     * Replaces the displayed items for the provided FeedItem, and any muted items, with updated items, and notifies listeners of changed item(s).
     * @param index the update index passed to each [UpdatedItem]
     * @param updatedFeedItem the item being updated
     */
    fun updateItemContent(index: Int, updatedFeedItem: FeedItem? = null) {
        // Only GroupedItem rows are checked, and the match uses equals. Multi-item groups keep
        // their content.
        for (possiblyUpdatedItemIndex in items.indices) {
            when (val item = items[possiblyUpdatedItemIndex]) {
                is GroupedItem -> {
                    val currentFeedItem = item.item.legacyItem as FeedItem
                    if (currentFeedItem == updatedFeedItem || section.isItemMuted(currentFeedItem)) {
                        items[possiblyUpdatedItemIndex] = UpdatedItem(item, index)
                        notifyItemChanged(possiblyUpdatedItemIndex)
                    }
                }
                else -> Unit // ignore all other items
            }
        }
    }

    /**
     * Restores the previous contents of the displayed items
     */
    fun restoreDisplayedItems() {
        // Only user-owned sections restore. Elsewhere UpdatedItem rows stay as they are.
        if (!section.isUserOwned) {
            return
        }
        for (possiblyUpdatedItemIndex in items.indices) {
            val possiblyUpdatedItem = items[possiblyUpdatedItemIndex]
            if (possiblyUpdatedItem is UpdatedItem) {
                val originalItem = possiblyUpdatedItem.groupedItem
                // A row that is still muted keeps its updated content.
                val shouldRestoreContent = !section.isItemMuted(originalItem.item.legacyItem as FeedItem)
                if (shouldRestoreContent) {
                    items[possiblyUpdatedItemIndex] = originalItem // replace with the original
                    notifyItemChanged(possiblyUpdatedItemIndex)
                }
            }
        }
    }

    /**
     * In the home carousel, instead of adding items to the section immediately, the adapter collects
     * a few items, groups them, and adds the first item(s) in a batch. After that, the adapter
     * immediately adds all new items the moment it receives them, and clears the list of cached items.
     */
    fun addIncomingItem(item: ValidItem<FeedItem>) {

        val isFeedItemMuted = section.isItemMuted(item.legacyItem)

        if (isFeedItemMuted) {
            // The item is muted, so do nothing here.
        } else if (!isInHomeCarousel || section.isDynamicTodayOrEdition || item !is SectionCoverItem<*>) {
            // The home carousel holds back its first items. Every held item is groupable, because
            // the first one that is not flushes them all as single rows and ends collecting.
            if (isInHomeCarousel
                    && isCollectingFirstItems
                    && pendingItems.size < 3) {
                pendingItems.add(item)

                if (ItemGroup.canGroup(item)) {
                    // Three groupable items in a row form one ItemGroup row. It is added directly,
                    // so no sponsor or section header goes before it.
                    if (pendingItems.size == 3) {
                        val index = items.size
                        // We've got 3 groupable items in a row and should group them.
                        appendEntry(ItemGroup(pendingItems.toList()))
                        notifyItemInserted(index)
                        isCollectingFirstItems = false
                        pendingItems.clear()
                    }
                } else {
                    pendingItems.forEach { addFeedItem(it) }
                    pendingItems.clear()
                    // stop _incoming_ items from being grouped
                    isCollectingFirstItems = false
                }
            } else if (!section.isMagazine || item !is SectionCoverItem<*>){
                // If a cover item is already pending, add it to the feed first.
                sectionCover?.let { cover ->
                    isSameMainItem = cover.legacyItem.mainItem?.id == item.id
                    addFeedItem(cover)
                }

                sectionCover = null // Reset cover item before adding current item.
                addFeedItem(item)
            } else {
                sectionCover = item as SectionCoverItem<FeedItem>
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageItemHolder {
        // This height, the list height less one item spacing, is used by the full-height card
        // holders.
        val height = recyclerViewHeight - itemSpacing

        // Only ordinals from getItemViewType are expected here. Any int outside the enum throws.
        return when (FeedViewTypes.ViewType.values()[viewType]) {
            FeedViewTypes.ViewType.DIVIDER -> DividerViewHolder(parent)
            FeedViewTypes.ViewType.AD_MRAID -> AdPackageViewHolder.create(parent, adManager)
            FeedViewTypes.ViewType.AD_MRAID_FULL_PAGE -> AdPackageViewHolder.create(parent, adManager, true)
            FeedViewTypes.ViewType.AD_VAST -> VastAdViewHolder.create(parent, adManager, section)
            FeedViewTypes.ViewType.AD_CONSTRUCTED_NATIVE -> ConstructedNativeAdViewHolder.create(parent, adEventHandler, false, height)
            FeedViewTypes.ViewType.AD_CONSTRUCTED_NATIVE_DFP -> ConstructedNativeAdViewHolder.create(parent, adEventHandler, true, height)
            FeedViewTypes.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)
            FeedViewTypes.ViewType.AD_SHADOW -> ShadowAdViewHolder(parent)
            // No-ad rows keep their place in the list but take up no space.
            FeedViewTypes.ViewType.AD_NO_AD -> EmptyPackageHolder(View(parent.context).apply {
                visibility = View.GONE
            })
            FeedViewTypes.ViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(parent, actionHandler)
            FeedViewTypes.ViewType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder2(parent, actionHandler)
            FeedViewTypes.ViewType.FEED_HEADER_PACKAGE_CONDENSED -> PackageHeaderViewHolder(parent, actionHandler)
            FeedViewTypes.ViewType.FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent, actionHandler)
            FeedViewTypes.ViewType.FEED_HEADER_TOPIC -> TopicHeaderViewHolder(parent, subsectionsBarState, actionHandler)
            FeedViewTypes.ViewType.FEED_HEADER_TODAY -> TodayHeaderViewHolder(parent)
            FeedViewTypes.ViewType.FEED_HEADER_COMMUNITY -> CommunityHeaderViewHolder(parent, actionHandler)
            FeedViewTypes.ViewType.FEED_ACTIONS -> FeedActionsViewHolder(parent, actionHandler)
            FeedViewTypes.ViewType.FRANCHISE_CAROUSEL  -> FranchiseCarouselViewHolder(parent, actionHandler)
            FeedViewTypes.ViewType.FRANCHISE_SINGLE -> FranchiseSingleViewHolder(parent, actionHandler)
            FeedViewTypes.ViewType.GROUP_HEADER -> ListItem(parent, actionHandler)
            FeedViewTypes.ViewType.HIDDEN_ITEM -> HiddenItemViewHolder(parent, actionHandler)
            FeedViewTypes.ViewType.ITEM_IMAGE,
            FeedViewTypes.ViewType.ITEM_IMAGE_FULL_PAGE -> ImageItemViewHolder.create(section, FeedViewTypes.ViewType.values()[viewType], parent, actionHandler)
            FeedViewTypes.ViewType.ITEM_POST_SMALL,
            FeedViewTypes.ViewType.ITEM_POST_MEDIUM,
            FeedViewTypes.ViewType.ITEM_POST_LARGE,
            FeedViewTypes.ViewType.ITEM_POST_FULL_PAGE -> GenericItemViewHolder.Factory.create(section, FeedViewTypes.ViewType.values()[viewType], parent, actionHandler)
            FeedViewTypes.ViewType.ITEM_INTRO ->  ItemIntroViewHolder(parent, actionHandler)
            FeedViewTypes.ViewType.ITEM_HOME_CAROUSEL_COVER -> HomeCarouselCoverViewHolder(parent, parentSection, section, actionHandler)
            FeedViewTypes.ViewType.ITEM_SECTION -> SectionItemViewHolder(section, parent, actionHandler)
            FeedViewTypes.ViewType.ITEM_SECTION_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)
            FeedViewTypes.ViewType.ITEM_STATUS_SMALL,
            FeedViewTypes.ViewType.ITEM_STATUS_MEDIUM,
            FeedViewTypes.ViewType.ITEM_STATUS_SECTION -> {
                PackageStatusViewHolder.Factory.create(section, FeedViewTypes.ViewType.values()[viewType], parent, actionHandler)
            }
            FeedViewTypes.ViewType.ITEM_VIDEO_SMALL,
            FeedViewTypes.ViewType.ITEM_VIDEO_MEDIUM ->
                VideoItemViewHolder.create(section, FeedViewTypes.ViewType.values()[viewType], parent, actionHandler)
            FeedViewTypes.ViewType.RECOMMENDED_MAGAZINES_CARD ->
                RecommendedMagazinesViewHolder.create(parent, sectionViewUsageTracker, actionHandler)
            FeedViewTypes.ViewType.RECOMMENDED_TOPICS_CARD -> RecommendedTopicsViewHolder(context, parent, height)
            FeedViewTypes.ViewType.SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)
            FeedViewTypes.ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    override fun onBindViewHolder(holder: PackageItemHolder, position: Int) {
        val item = items[position]
        holder.bind(item, section)

        if (item is GroupedItem) {
            // Tell the section to load more content when the item is within 5 items of the end.
            val positionInFeed = item.item.positionInFeed
            // Example: a section of 20 items and positionInFeed 14 give 14 + 5 >= 19, so a refresh
            // is requested. Every bind inside that range asks again.
            if (positionInFeed != null && positionInFeed + 5 >= section.items.size - 1) {
                actionHandler.refreshSection()
            }
        }
    }

    /**
     * Attempts to find an insert index where the next ad should be placed, or -1 if there is none.
     *
     * Note: if brand safety is active and [ad] is a brand safe ad, the ad safe item must also be
     *       inside the ad insertion range.
     */
    private fun findAdInsertIndex(lastShownItemIndex: Int, ad: Ad? = null) : Int {
        // Deciding what mode of placing ad.
        val placingType = if (ad != null) "Placing Ad" else "Requesting Ad"

        val lastAdInsertIndex = adManager.lastPlacedAdIndex()

        // The number of items that must be counted before the next ad can be placed
        val pageTurnCountRequiredToPlaceAd = adManager.getAdPacing(section.remoteId)

        var itemsInPageCount = 0

        // Counting starts at the last placed ad, and a negative index starts it at 0. Spans keep
        // adding up across skipped candidates, so once the pacing is reached every later
        // AdSafeItem is a candidate. Example: last ad at 10, pacing 3, rows of span 1 at 10, 11
        // and 12. If 12 is an AdSafeItem the ad goes to 13, provided 13 is past
        // lastShownItemIndex.
        for (e in lastAdInsertIndex.coerceAtLeast(0) until itemCount) {
            val candidateItem = items[e]

            itemsInPageCount += ItemTraverser.getSpan(candidateItem)

            // Ads can only be placed right after an AdSafeItem
            if (candidateItem is AdSafeItem) {
                if( itemsInPageCount >= pageTurnCountRequiredToPlaceAd) {
                    val nextAdIndex: Int = e+1
                    val nextExistingIndex = items.getOrNull(nextAdIndex)

                    // An ad cannot be placed between two items of the same group.
                    val isCurrentAGroupItem = candidateItem is GroupAware && candidateItem.isInGroup
                    val isNextItemAGroupItem = (nextExistingIndex is GroupAware && nextExistingIndex.isInGroup)

                    // When both the candidate and the row after it are in a group, an ad here
                    // would split that group, so the scan moves on to the next AdSafeItem.
                    if (isCurrentAGroupItem && isNextItemAGroupItem) {
                        logger.d("[${section.displayTitle}] [${placingType}] found ad safe item at $e, cannot place ad at $nextAdIndex because it's inside a group")
                        continue
                    }

                    // ... but only if the next item has not been seen by the user yet.
                    if (nextAdIndex > lastShownItemIndex) {

                        // This range check applies only when brand safety is active, an ad is
                        // given and that ad is brand safe. Calls without an ad, from
                        // getBlockedRecaps and findBrandSafetyAdSlot, never fail it.
                        val isOutsideAdRange = AdHelper.isBrandSafetyActive() && ad !== null && BrandSafety.isBrandSafe(ad) && !candidateItem.isInAdRange
                        if(!isOutsideAdRange) {
                            logger.d("[${section.displayTitle}] [${placingType}] found ad safe item at $e, current count: $itemsInPageCount (now eligible to place ad at $nextAdIndex)")
                            return nextAdIndex
                        } else {
                            logger.d("[${section.displayTitle}] [${placingType}] found ad safe item at $e, cannot place ad at $nextAdIndex because it is outside of ad insertion range")
                            continue
                        }

                    } else {
                        logger.d("[${section.displayTitle}] [${placingType}] found ad safe item at $e, cannot place ad at $nextAdIndex because user has seen up to $lastShownItemIndex")
                        continue
                    }
                }

                logger.d("[${section.displayTitle}] [${placingType}] found ad safe item at $e, current count: $itemsInPageCount")
            }
        }

        return -1
    }

    /**
     * Places the ad (and its companion ad, if any) at the next eligible insert index, then removes
     * the web view ads reported by the ad manager.
     */
    fun placeAd(
        adHolderData: AdItemData,
        horizontalIndexToCheck: Int,
        lastShownItemIndex: Int,
        floatingViewCoordinator: FloatingViewCoordinator,
        notifyBrandSafetyAdDropped: () -> Unit,
    ) {
        // Fetch the "last ad placed" as we determine the next ad insert index for simplicity in measuring offset.
        val lastInsertIndex = adManager.lastPlacedAdIndex()

        val adInsertIndexReselectIndex = adHolderData.ad.min_items_before_shown

        val currentTotalItemCount = items.size
        val adItemData = adHolderData.ad

        logger.d("[${section.displayTitle}] trying to place ad (lastPlacedAdIndex = $lastInsertIndex, lastShownItemIndex = $lastShownItemIndex, minItemsBeforeShown = $adInsertIndexReselectIndex, size = $currentTotalItemCount)")

        // Not enough items in the list to show an ad yet.
        if(lastInsertIndex + adInsertIndexReselectIndex > currentTotalItemCount) {
            logger.d("[${section.displayTitle}] not enough items in feed to place ad")
            return
        }

        // Now determine where the ad would go if they could.
        val nextAdInsertIndex = findAdInsertIndex(lastShownItemIndex, adItemData)

        if(nextAdInsertIndex == -1) {
            // It's a brand safety ad that can't be inserted due to being outside of valid range.
            if(AdHelper.isBrandSafetyActive() && BrandSafety.isBrandSafe(adItemData)) {
                logger.d("Brand Safety ad can't not be placed, as next insert index ${lastShownItemIndex+1} has past the ad insertion range")
                notifyBrandSafetyAdDropped()
            }
        } else {
            // nextAdInsertIndex is an AdSafeItem position plus one, so it is at least 1 and the
            // row before it exists.
            val previousItem = items[nextAdInsertIndex - 1]
            // This is read before any insertion, so it is the row that ends up right after the ad
            // or its companion. It decides the closing divider.
            val adRowSlot = items.getOrNull(nextAdInsertIndex)
            val contentItem = adItemData.item

            var itemCount = 0
            // Example: spans 2, 2 and 3 between the last ad and the insert index give 7. With
            // min_items_before_shown 5 the placement offset is 2.
            for (item in items.subList(lastInsertIndex.coerceAtLeast(0), nextAdInsertIndex)) {
                itemCount += ItemTraverser.getSpan(item)
            }
            var adRowAdItem: AdItem<AdItemData> =
                createAdItem(adHolderData)    // insert the sponsored ad
            adRowAdItem.placementOffset = itemCount - adInsertIndexReselectIndex
            // This is only reached once an insert index was found, so an ad that cannot be placed
            // does not advance the page.
            adManager.advancePage()

            // Now place it at that location
            var slotIterator = nextAdInsertIndex

            /** Inserting the ad in three steps:
             *   1.) Add a divider before the ad if both the previous item and the ad need one
             *   2.) add the new ad (and its companion ad, if any)
             *   3.) Add a divider after the ad if the next item exists and needs one.
             */

            // Check if we can draw top divider
            if (previousItem.isDividerItem() && adRowAdItem.isDividerItem()) {
                items.add(slotIterator, DividerItem())
                notifyItemInserted(slotIterator)
                slotIterator++ // and increment insertion index
            }

            // Place the ad row next in the list.
            items.add(slotIterator, adRowAdItem)
            notifyItemInserted(slotIterator)
            logger.d("[${section.displayTitle}] + $slotIterator (${adRowAdItem::class.java.simpleName} - ad type: ${adItemData.ad_type} / ${adItemData.sub_type} | item type: ${contentItem?.type} | content item type: ${contentItem?.refersTo?.type})")
            slotIterator++

            // Check if we should place its associated [dfp_companion_ad]
            val companion = adItemData.dfp_companion_ad
            if (companion != null) {
                // adRowAdItem now holds the companion, so the closing divider check below looks at
                // the last ad row placed.
                adRowAdItem = createAdItem(companion)
                items.add(slotIterator, adRowAdItem)

                logger.d("[${section.displayTitle}] + $slotIterator (${adRowAdItem::class.java.simpleName} - ad type: ${companion.ad.ad_type} / ${companion.ad.sub_type} | item type: ${companion.ad.item?.type} | content item type: ${companion.ad.item?.refersTo?.type})")

                notifyItemInserted(slotIterator)
                slotIterator++
            }

            // Check if we can draw a divider after the last placed ad item.
            if (adRowAdItem.isDividerItem() && adRowSlot != null && adRowSlot.isDividerItem()) {
                items.add(slotIterator, DividerItem())
                notifyItemInserted(slotIterator)
            }


            /** Clean up the web view ads reported by the ad manager */
            val viewsToReplace = adManager.getWebViewAdIndices(horizontalIndexToCheck)

            if(viewsToReplace.isNotEmpty()) {
                viewsToReplace
                    .map { items[it] }
                    .forEach {
                        if(it is AdItem<*>) {
                            floatingViewCoordinator.hideAt(it.adItemData.ad.position)
                            BrandSafety.recordAd(it.adItemData)
                        }
                    }

                // Then do the removal in one batch
                removeItemsAt(viewsToReplace)
            }
        }
    }

    /**
     * Creates the [AdItem] that fits the given ad, falling back to a [NoAdItem] for invalid or unsupported ads.
     */
    private fun createAdItem(ad: AdItemData) : AdItem<AdItemData> {
        val adItemData = ad.ad
        val contentItem = adItemData.item
        val contentFloater = ad.floater

        var createdAdItem: AdItem<AdItemData>


        // Ad isn't valid or has no ad
        if (contentItem == null || !adItemData.isValid || adItemData.isNoAd) {
            logger.d("[${section.displayTitle}] ad is 'no-ad' or invalid")
            createdAdItem = NoAdItem(ad)
        }

        // Video ads shown through a floating view
        else if (contentFloater != null && ((contentItem.isVast && BriefingAdManager.isVastEnabled()) || (adItemData.isDfpVideoAd && BriefingAdManager.isDfpVideoEnabled()))){
            createdAdItem = VastFloaterAdItem(ad)
        }

        // MRAID ads need a view to be shown
        else if ((ad.ad.is300x250Mraid || ad.ad.is300x600Mraid || contentItem.isMraidFullBleed) && ad.view != null) {
            createdAdItem = MraidAdItem(ad)
        }

        else if (contentItem.isNativeAd && contentItem.dfpUnifiedNativeAd != null) {
            createdAdItem = DfpUnifiedAdItem(ad)
        }

        else if (contentItem.isSponsoredStoryboard) {
            createdAdItem = SponsoredStoryboardAdItem(ad)
        }

        else if (contentItem.isNativeAd && adItemData.sub_type != "magazine") {
            createdAdItem = NativeAdItem(ad)
        }

        else if (contentItem.isVast) {
            createdAdItem = VastAdItem(ad)
        }

        // Unsupported ad: mark it as no-ad.
        else {
            logger.d("[${section.displayTitle}] unsupported ad (ad type: ${adItemData.ad_type} / ${adItemData.sub_type} | item type: ${contentItem.type} | content item type: ${contentItem.refersTo?.type})")
            // This also marks the ad data itself as no-ad, so later reads of ad_type see that
            // value.
            adItemData.ad_type = "no-ad"
            createdAdItem = NoAdItem(ad)
        }

        return createdAdItem
    }

    /**
     * Returns the first row showing the id, looking inside multi-item groups too, or -1 when no
     * row does.
     */
    fun findPositionOfItem(itemId: String): Int {
        items.forEachIndexed { index, packageItem ->
            if (packageItem is GroupedItem && packageItem.item.id == itemId) {
                return index
            } else if (packageItem is MultiItemGroup && packageItem.items.any { it.id == itemId }) {
                return index
            }
        }
        return -1
    }

    /**
     *  Collects brand safety data for the items starting right before the next ad insert index,
     *  until the ad insertion range is filled. Returns null if the range cannot be filled.
     */
    fun findBrandSafetyAdSlot(lastShownItemIndex: Int) : BrandSafetyResult? {
        // The counters and first-item results live in references because the visitors below
        // receive them. hostCount is also handed to BrandSafetyIndexLogger.
        val hostCount = AtomicReference<Int?>(0)

        val uniqueItemIds = LinkedHashSet<String>()
        val uniqueServiceIds = LinkedHashSet<String>()
        val uniqueAssetIds = LinkedHashSet<String>()
        val uniqueUrls = LinkedHashSet<String>()

        val slots =  AdHelper.getAdInsertionRangeNgl()

        // Filled in by the traversal of the first item of each slot
        val firstItemText = AtomicReference<String?>()
        val firstItemFlag = AtomicReference<Boolean?>()

        val bestCaseIndexFrom = findAdInsertIndex(lastShownItemIndex)
        logger.d(" >>> Brand Safety: Next Ad insert index starts at $bestCaseIndexFrom")

        // Also take the item right before the next ad insert index into account
        val searchRangeBeforePage = (bestCaseIndexFrom - 1).coerceAtLeast(0)

        val itemsCount = itemCount

        for(index in searchRangeBeforePage until itemsCount) {
            val item = this@SectionFeedAdapter.items[index]

            if(item is BrandSafetyAware) {
                // Find the next brand safety aware item
                var nextIndex = index
                var nextItem: PackageItem?
                do {
                    nextIndex++
                    nextItem = items.getOrNull(nextIndex)
                } while (nextItem != null && nextItem !is BrandSafetyAware)

                // A row followed by another row of the same group is skipped, so a group counts
                // once, at its last row.
                val isInsideGroup = item is GroupAware && item.isInGroup && nextItem is GroupAware && nextItem.isInGroup

                if (!isInsideGroup) {
                    hostCount.set((hostCount.get() ?: 0) + 1)
                    item.setBrandSafetyChecked(true)
                    ItemTraverser.visitItems(item, 3, BrandSafetyFirstItem(uniqueItemIds, uniqueServiceIds, uniqueAssetIds, firstItemText, firstItemFlag, uniqueUrls, index))
                    if (nextItem != null) {
                        ItemTraverser.visitItems(nextItem, 3, BrandSafetyIndexLogger(uniqueItemIds, uniqueServiceIds, uniqueAssetIds, uniqueUrls, hostCount, slots, index))
                    }
                }
            }

            // This returns as soon as enough host rows are counted. If the list ends first, the
            // result is null.
            if ((hostCount.get() ?: 0) >= slots) {
                logger.d(" >>> Brand Safety: Next Ad insert index ends at ${index+1}")
                return BrandSafetyResult(
                    uniqueItemIds, uniqueServiceIds, uniqueAssetIds, uniqueUrls, firstItemText.get(), firstItemFlag.get()
                )
            }
        }

        return null
    }


    fun removeItemsAt(indices: Set<Int>) {

        // Going from the highest index down means removing a row, and the divider above it, never
        // shifts positions still to be removed. Indices at or past the end are skipped.
        for(index in indices.sortedDescending()) {
            if(index < items.size) {
                val beforeIndex = index - 1

                val beforeItem = items.getOrNull(beforeIndex)
                val beforeItemIsDivider = items.getOrNull(beforeIndex) is DividerItem

                if (beforeItem !== null && beforeItem !is DividerItem && beforeItemIsDivider) {
                    items.removeAt(beforeIndex)
                    logger.d("[${section.displayTitle}] - $beforeIndex (removing DividerItem)")
                    notifyItemRemoved(beforeIndex)
                }

                val removed = items.removeAt(index)
                logger.d("[${section.displayTitle}] - $index (removing ${removed::class.java.simpleName})")
                notifyItemRemoved(index)

                // Remove the divider that was before the removed item
                if(beforeItem !== null && beforeItem is DividerItem) {
                    items.removeAt(beforeIndex)
                    logger.d("[${section.displayTitle}] - $beforeIndex (removing DividerItem)")
                    notifyItemRemoved(beforeIndex)
                }
            }
        }
    }


    /** An item decoration for the RecyclerView that manages the drawing of dividers around PackageItems. */
    inner class DividerDecoration : RecyclerView.ItemDecoration() {
        private val dividerSize = context.resources.getDimensionPixelSize(R.dimen.package_divider_size)
        private val dividerPaint = Paint().apply {
            color = ViewUtils.getColor(context, R.attr.separatorColor)
        }

        private val seenPositions = mutableSetOf<Int>()

        private fun isUngrouped(item: PackageItem): Boolean = item !is GroupAware || !item.isInGroup

        private fun shouldDrawTopDivider(item: PackageItem, itemAdapterPosition: Int): Boolean {
            if (item.isDividerItem() || !item.hasTopDivider()) {
                return false
            }

            val itemAbove = items.getOrNull(itemAdapterPosition - 1)
            // For the first item, draw unless it is an ItemMarker.
            if (itemAbove == null) {
                return item !is ItemMarker
            }

            // Only draw a divider below these kinds of items.
            return (itemAbove is GroupedItem
                    || itemAbove is MultiItemGroup
                    || itemAbove is AdItem<*>
                    || itemAbove is UpdatedItem
                    || itemAbove is FranchiseHeaderItem
                    || itemAbove is SeeMorePackageItem
                    || itemAbove is NoDividerItem)
        }

        private fun shouldDrawBottomDivider(item: PackageItem, itemAdapterPosition: Int): Boolean =
                if (item.isDividerItem() || !item.hasBottomDivider()) {
                    false
                } else {
                    val itemBelow = items.getOrNull(itemAdapterPosition + 1)

                    // A bottom divider is drawn only when the next row itself needs a divider.
                    itemBelow?.isDividerItem() == true
                }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val adapterPosition = parent.getChildAdapterPosition(view)

            if (adapterPosition != RecyclerView.NO_POSITION) {
                val shouldDrawTopDivider = shouldDrawTopDivider(items[adapterPosition], adapterPosition)
                val shouldDrawBottomDivider = shouldDrawBottomDivider(items[adapterPosition], adapterPosition)

                outRect.set(0,
                        if (shouldDrawTopDivider) {
                            // Ungrouped rows get the full item spacing above them, and rows inside
                            // a group get the thinner divider size.
                            if (isUngrouped(items[adapterPosition])) itemSpacing else dividerSize
                        } else {
                            0
                        },
                        0,
                        if (shouldDrawBottomDivider) {
                            itemSpacing
                        } else {
                            0
                        }
                )
            }
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount

            if (childCount > 0) {
                for (i in 0 until childCount) {
                    val child = parent.getChildAt(i)
                    val adapterPosition = parent.getChildAdapterPosition(child)

                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        val width = parent.width.toFloat()
                        val shouldDrawTopDivider = shouldDrawTopDivider(items[adapterPosition], adapterPosition)
                        val shouldDrawBottomDivider = shouldDrawBottomDivider(items[adapterPosition], adapterPosition)

                        // record positions drawn without any divider
                        if (!shouldDrawBottomDivider && !shouldDrawTopDivider) {
                            // Positions stay recorded across frames until resetSeenPositions.
                            seenPositions += adapterPosition
                        }

                        // top
                        if (shouldDrawTopDivider || (adapterPosition - 1) in seenPositions) {
                            // The bar fills the space getItemOffsets reserved, measured above the
                            // child's top margin.
                            val top = child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin - if (isUngrouped(items[adapterPosition])) itemSpacing else dividerSize
                            val bottom = top + (if (isUngrouped(items[adapterPosition])) itemSpacing else dividerSize)

                            canvas.drawRect(0f, top.toFloat(), width, bottom.toFloat(), dividerPaint)
                        }

                        // bottom
                        if (shouldDrawBottomDivider) {
                            val top = child.bottom + (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                            val bottom = top + itemSpacing

                            canvas.drawRect(0f, top.toFloat(), width, bottom.toFloat(), dividerPaint)
                        }
                    }
                }
            }
        }

        fun resetSeenPositions() = seenPositions.clear()
    } // DividerDecoration

    companion object FeedViewTypes {
        // The types must start at 0 and have no gaps in the numbering.
        // This is relied upon when we cast ordinal values in onCreateViewHolder.
        enum class ViewType {
            /**
             * Every value needs a branch in onCreateViewHolder, which throws for any type it does
             * not handle.
             */
            DIVIDER,
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PACKAGE_CONDENSED,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TOPIC,
            FEED_HEADER_COMMUNITY,
            FEED_HEADER_TODAY,
            FEED_ACTIONS,
            FRANCHISE_CAROUSEL,
            FRANCHISE_SINGLE,
            GROUP_HEADER,
            ITEM_HOME_CAROUSEL_COVER,
            ITEM_INTRO,
            ITEM_SECTION,
            ITEM_SECTION_STORYBOARD,
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,
            ITEM_VIDEO_SMALL,
            ITEM_VIDEO_MEDIUM,
            ITEM_IMAGE,
            ITEM_IMAGE_FULL_PAGE,
            RECOMMENDED_MAGAZINES_CARD,
            RECOMMENDED_TOPICS_CARD,
            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_SHADOW,
            AD_NO_AD,
            SPONSOR_HEADER,
            HIDDEN_ITEM,
            SEE_MORE
        }

        /** Full page rows are snapped to when scrolling stops. */
        fun isSnappable(viewType: Int): Boolean = when (ViewType.values()[viewType]) {
            ViewType.ITEM_POST_FULL_PAGE,
            ViewType.ITEM_IMAGE_FULL_PAGE,
            ViewType.AD_MRAID_FULL_PAGE -> true
            else -> false
        }

        /**
         * Structural rows return false: dividers, group headers, no-ad rows and see-more rows.
         * Ints outside the enum throw.
         */
        fun isSupportedViewType(viewType: Int): Boolean = when (ViewType.values()[viewType]) {
            ViewType.DIVIDER,
            ViewType.GROUP_HEADER,
            ViewType.AD_NO_AD,
            ViewType.SEE_MORE ->
                false
            else -> true
        }

        /**
         * The getter reads defaultSize on every access, so the declaration order below does not
         * matter.
         */
        val largeSize: ValidItem.Size get () = defaultSize

        /** The default display size, exposed through [largeSize]. */
        private val defaultSize = ValidItem.Size.Large

        internal val logger = Logger.create("curated package")
    } // FeedViewTypes
}
