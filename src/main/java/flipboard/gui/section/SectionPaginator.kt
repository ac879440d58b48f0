/*
 * Turns a section's feed items into the page list of a flipping view and republishes it through
 * onGroupsChanged whenever items load, the page size changes, state is restored or an extra page
 * is inserted. Section item events are collected on the main thread into loadedItems, and each End
 * or Cached event runs layoutPages, which rebuilds the whole page list from scratch. Page changes
 * update currentIndex, which ItemTracker, ad placement and inserted pages all read to find the
 * page shown. destroy must be called to end the event subscription.
 */
package flipboard.gui.section

import android.content.res.Resources
import android.os.Bundle
import app.ui.Logger
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.CommentaryCache
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.atomic.AtomicReference
import io.reactivex.rxjava3.functions.Consumer

/**
 * Lays out a section's items into the pages ([Group]s) of a flipping section view and keeps them up to date as
 * items load: plain groups are expanded into their items, covers, storyboards and ads get a page of their own,
 * the other items fill pages with as many rows as the page size allows. Tracks the page shown.
 */
class SectionPaginator(
    private val section: Section,
    private val onGroupsChanged: (List<Group>) -> Unit,
    private val suppressMagazineCover: Boolean,
    private val getActivity: () -> FlipboardActivity?,
    private val inHomeCarousel: Boolean,
    private val pageViewTracker: PageViewTracker,
    private val navFrom: String,
    private val openSocialCard: Boolean
) {

    /** The page the user is on. */
    class PageInfo(private val index: Int) {
        fun getIndex(): Int = index
    }

    /** Records the items of the page shown as seen while the section is active, and the items tapped. */
    inner class ItemTracker {
        private var active = false

        fun setActive(active: Boolean) {
            this.active = active
            if (active) onPageShown()
        }

        fun onPageShown() {
            // Returns quietly when no page exists at currentIndex yet, for example before the
            // first layout. Nothing is reported while inactive, so setActive(true) reports the
            // current page at once.
            val items = groups.getOrNull(currentIndex)?.items ?: return
            if (!active) return
            pageViewTracker.updateVisibleItems(items, section, navFrom)
            section.addSeenItems(items)
        }

        fun onItemClicked(item: FeedItem) {
            pageViewTracker.updateVisibleItems(listOf(item), section, navFrom)
        }
    }

    private var groups: List<Group> = emptyList()
    private val groupItems = ArrayList<FeedItem>()
    private val loadedItems = ArrayList<FeedItem>()
    // Items placed on a page of their own after the page holding the key item.
    private val insertedAfter = LinkedHashMap<FeedItem, FeedItem>()
    private var savedPageSizes: IntArray? = null
    private var pageWidth = 0
    private var pageHeight = 0
    private var currentIndex = 0
    private var visible = false
    /**
     * Starts as "memory" when the section already holds items at construction, otherwise
     * "network"; CacheResultConsumer may later change it to "cache".
     */
    private var fetchSource = if (section.hasItems()) "memory" else "network"
    private var currentAd: AdTracker.AdItemData? = null
    private val itemTracker = ItemTracker()
    /**
     * A Beginning event that is not a load-more starts a fresh list, while load-more appends; End
     * or Cached lays the pages out again. Only ItemLoaded events reach the cache-source check, and
     * errors are logged rather than ending the app.
     */
    private val subscription: Disposable = Observable.merge(section.getItemEvents(), section.itemObservers.events())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext { event ->
            when (event) {
                is Section.ItemsEvent.Beginning -> if (!event.isLoadMore) loadedItems.clear()
                is Section.ItemsEvent.ItemLoaded -> loadedItems.add(event.item)
                is Section.ItemsEvent.End, is Section.ItemsEvent.Cached -> layoutPages()
            }
        }
        .filter { it is Section.ItemsEvent.ItemLoaded }
        .doOnNext(CacheResultConsumer(AtomicReference(!section.hasItems()), this))
        .subscribe({}, { Logger.logNonFatal(it) })

    fun getContentSource(): String = fetchSource

    fun setFetchSource(source: String) {
        fetchSource = source
    }

    fun getPageCount(): Int = groups.size

    fun getPageInfo(): PageInfo = PageInfo(currentIndex)

    fun getItemTracker(): ItemTracker = itemTracker

    /**
     * The first page counts as the cover only once at least one page exists.
     */
    fun isCoverPage(): Boolean = currentIndex == 0 && groups.isNotEmpty()

    fun setPageSize(width: Int, height: Int) {
        // Non-positive or unchanged sizes are ignored, so repeated measure passes do not redo the
        // layout.
        if (width <= 0 || height <= 0 || (width == pageWidth && height == pageHeight)) return
        pageWidth = width
        pageHeight = height
        layoutPages()
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
        if (visible) itemTracker.onPageShown()
    }

    fun onPageChanged(index: Int) {
        currentIndex = index
        // A page view is counted and the page's items recorded only while the section is visible.
        if (visible) {
            pageViewTracker.pageViews = pageViewTracker.pageViews + 1
            itemTracker.onPageShown()
        }
    }

    fun onPageSettled(index: Int) {
        currentIndex = index
        // Commentary is prefetched around the settled page, and any ad waiting from setCurrentAd
        // is placed after it.
        CommentaryCache.prefetchAroundPosition(index, groups)
        if (currentAd != null) onPlaceAd()
    }

    fun setCurrentAd(adData: AdTracker.AdItemData) {
        currentAd = adData
    }

    /** Places the current ad on a page of its own after the page shown. */
    fun onPlaceAd() {
        val item = currentAd?.ad?.item ?: return
        currentAd = null
        createPageAfterCurrentGroup(item)
        pageViewTracker.onAdPlaced()
    }

    fun createPageAfterCurrentGroup(item: FeedItem) {
        // The new page is keyed to the last item of the page shown, so it follows that page in
        // every later layout. A second insert for the same anchor replaces the first.
        val anchor = groups.getOrNull(currentIndex)?.items?.lastOrNull() ?: return
        insertedAfter[anchor] = item
        layoutPages()
    }

    /** Takes the new state of a page, found by its first item. */
    fun updateGroup(group: Group) {
        // Matches by identity or by an equal first item, so a rebuilt Group object for the same
        // page still finds its slot; the list is copied before replacing the entry.
        val index = groups.indexOfFirst { it === group || it.items.firstOrNull() == group.items.firstOrNull() }
        if (index < 0) return
        groups = groups.toMutableList().also { it[index] = group }
        onGroupsChanged(groups)
    }

    /** Lays the pages out again when the group item with [groupId] changed. */
    fun refreshGroup(groupId: String) {
        if (groupItems.any { it.id == groupId }) layoutPages()
    }

    fun canSaveState(): Boolean = groups.isNotEmpty()

    fun saveState(): Bundle = Bundle().apply {
        // Saves the item count of each page so a restore can cut the pages the same way.
        putIntArray("page_sizes", groups.map { it.items.size }.toIntArray())
        putInt("page_index", currentIndex)
    }

    fun restoreState(state: Bundle?) {
        if (state != null) {
            savedPageSizes = state.getIntArray("page_sizes")
            currentIndex = state.getInt("page_index")
        }
        // Lays out even with a null state, so the current items are paged either way.
        layoutPages()
    }

    fun destroy() {
        subscription.dispose()
    }

    private fun rowsPerPage(): Int {
        if (pageHeight == 0) return 3
        // Each row takes 160 dp. Example: a 1920 px portrait page at density 3 gives 1920 / 480 =
        // 4 rows, the portrait maximum; a 1080 px landscape page gives 2.25, so 2 rows, the
        // landscape maximum.
        val rowHeight = 160 * Resources.getSystem().displayMetrics.density
        return (pageHeight / rowHeight).toInt().coerceIn(1, if (pageWidth > pageHeight) 2 else 4)
    }

    private fun layoutPages() {
        groupItems.clear()
        // Falls back to the items collected from events when the section itself returns none.
        val items = section.getItems().ifEmpty { loadedItems }
            .asSequence()
            .flatMap(GroupItemExpander(groupItems))
            .filter { !(suppressMagazineCover && it.isSectionCover) }
            .toList()
        val pages = ArrayList<Group>()
        val sizes = savedPageSizes
        var row = ArrayList<FeedItem>()
        fun closePage() {
            if (row.isEmpty()) return
            pages.add(Group(row))
            // Inserted pages follow their anchor's page and are chained: if A has B inserted after
            // it and B has C, the page holding A is followed by a page [B] and then a page [C].
            row.mapNotNull { insertedAfter[it] }.forEach { inserted -> generateSequence(inserted) { insertedAfter[it] }.forEach { pages.add(Group(listOf(it))) } }
            row = ArrayList()
        }
        for (item in items) {
            // Covers, groups left after expansion (storyboards and those matching isDiscoMod) and
            // ads each close the open page and take a page of their own.
            if (item.isSectionCover || item.isGroup() || item.flintAd != null) {
                closePage()
                row.add(item)
                closePage()
            } else {
                row.add(item)
                // Restored sizes are read by the index of the page being filled; past their end,
                // or without any, the computed rows per page apply. Example: saved sizes [1, 3]
                // give a first page of one item, then three, then rowsPerPage each.
                val size = sizes?.getOrNull(pages.size) ?: rowsPerPage()
                if (row.size >= size) closePage()
            }
        }
        closePage()
        // Saved sizes are used only until a layout produces pages, after which new layouts use the
        // computed row count.
        if (pages.isNotEmpty()) savedPageSizes = null
        groups = pages
        onGroupsChanged(groups)
    }

    private class GroupPageCreator(private val paginator: SectionPaginator)
        : Function1<FeedItem, Unit> {
        override fun invoke(p1: FeedItem) {
            // Inserts the given item on its own page after the page shown.
            paginator.createPageAfterCurrentGroup(p1)
        }
    }

    // Expands a plain group into its child items, remembering the group itself.
    private class GroupItemExpander(
        private val groupItems: MutableList<FeedItem>
    ) : Function1<FeedItem, Sequence<FeedItem>> {
        override fun invoke(item: FeedItem): Sequence<FeedItem> {
            return if (item.isGroup() && !item.isStoryBoard() && !item.isDiscoMod()) {
                // The group is remembered even when it has no children, so refreshGroup can still
                // find it by id; a group with null items adds no pages.
                groupItems.add(item)
                item.items?.forEach { subItem ->
                    subItem.parentGroup = item
                }
                item.items?.asSequence() ?: emptySequence()
            } else sequenceOf(item)
        }
    }

    // Marks only the first received result as coming from the cache.
    class CacheResultConsumer<T : Any>(
        private val flag: AtomicReference<Boolean?>,
        private val paginator: SectionPaginator
    ) : Consumer<T> {
        override fun accept(o: T) {
            // The flag is cleared on the first match, so only one result changes the source to
            // "cache", and only when the section had no items at construction.
            if (flag.get() == true) {
                flag.set(false)
                paginator.setFetchSource("cache")
            }
        }
    }

    private class RefreshAfterUpdate(
        private val paginator: SectionPaginator,
        private val adData: AdTracker.AdItemData
    ) : Function0<Unit> {
        override fun invoke() {
            // Sets the ad and places it straight away, after the page shown.
            paginator.setCurrentAd(adData)
            paginator.onPlaceAd()
        }
    }
}
