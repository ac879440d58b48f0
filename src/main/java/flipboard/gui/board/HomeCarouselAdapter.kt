/*
 * Drives the home screen's ViewPager carousel, whose pages are the user's cover stories, then the
 * given sections, then a board-creation page last. setSections rebuilds the page list and calls
 * notifyDataSetChanged; getItemPosition then matches each live view to the new list by section
 * remote id and moves its board onto the new page object. instantiateItem builds a FeedBoard or a
 * BoardCreator, tags the view with its page, and consumes any pending saved state meant for that
 * position. currentPosition, set only by onPageSelected, decides which board receives the
 * flip-open flag. Section refresh requests made before any sections arrive are held until a
 * non-empty list is set.
 */
package flipboard.gui.board

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.ui.AppLogger
import app.ui.SectionState
import util.bindToActivity
import util.logNonFatal
import app.experiments.NglExperiment
import features.BoardCreationFeature
import feed.FeedBoard
import flipboard.activities.FlipboardActivity
import flipboard.gui.ViewBinders
import flipboard.io.SectionRequests
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FeedItemHandler
import flipboard.service.FlipboardManager
import flipboard.service.Section
import lifecycle.ActivityLifecycle
import app.resources.BoolResources
import resources.DimenRes
import app.resources.StringRes
import util.MathUtils
import util.getAttrBoolean
import util.observeOnMain
import java.util.concurrent.TimeUnit

/**
 * Acts as the pager's adapter, its page-change listener and the element source for the sliding
 * title strip, so one instance must be passed to all three.
 */
class HomeCarouselAdapter(
    private val activity: FlipboardActivity,
    private val model: SectionState,
    private val viewPager: ViewPager,
    private val slidingTitleLayout: SlidingTitleLayout,
    private val onScrollPositionChanged: (Float) -> Unit,
    private var onCreateBoardClickListener: (TopicInfo) -> Unit,
    private val onFlipOpenStateChanged: (Boolean) -> Unit)
    : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.Elements {

    /**
     * The board creation page, if currently instantiated.
     */
    private var creationPage: BoardCreator? = null

    /**
     * The pages are (in display order) the followings sections plus two special ones:
     * "Cover Stories" and "Create Board".
     */
    private var pages = listOf<CarouselPage>()

    /**
     * Are sections present?
     */
    private var hasSections = false

    /**
     * Pending sections' update? Will be cleared when the next update is sent. If sections are
     * missing, it will keep the boolean and run it at the next update.
     */
    private var pendingSectionsUpdate = false

    /**
     * Pending scroll position **and** stored state? Will be consumed when the page is created.
     */
    private var pendingState: Pair<Int, Bundle>? = null

    /**
     * `true` if the flip is open; applied to the current board.
     */
    private var flipOpen = false

    /**
     * The currently selected position.
     */
    var currentPosition = 0
        private set

    /**
     * Section remote ids, used to filter the bus.
     */
    private var sectionRemoteIds = listOf<String>()

    /**
     * Dimensions summed up into the boards' top margin.
     */
    private val topMarginBase = ViewBinders.lazyDimension(activity, DimenRes.board_top_margin)
    /**
     * Both dimensions are resolved lazily and added together as the top margin of every FeedBoard
     * built in instantiateItem.
     */
    private val topMarginExtra = ViewBinders.lazyDimension(activity, DimenRes.board_top_margin_extra)

    private val topMarginExtraValue: Int
        get() = topMarginExtra.value

    private val topMarginBaseValue: Int
        get() = topMarginBase.value

    /**
     * Only remote ids from the last setSections list are kept, so title events for the cover
     * stories page pass this filter only if that section's id is also in the list.
     */
    private fun containsSectionRemoteId(section: TocSection) =
        section.remoteid in sectionRemoteIds

    /**
     * The section argument is unused; re-setting the same adapter makes the title strip read every
     * title again.
     */
    private fun refreshTitleLayout(section: TocSection) =
        slidingTitleLayout.setElements(this)

    private fun isDestroyEvent(event: ActivityLifecycle) =
        event == ActivityLifecycle.DESTROY

    /**
     * The event is ignored; every instantiated board is destroyed.
     */
    private fun onActivityDestroy(event: ActivityLifecycle) =
        destroyAllBoards()

    init {
        slidingTitleLayout.setPager(viewPager)
        // Up to two pages on each side of the current one stay instantiated, so at most five
        // boards are alive at once.
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)
        // Builds the starting pages [cover stories, creation], so the pager always has at least
        // two pages; hasSections stays false.
        setSections(emptyList()) // set an empty list

        // Debouncing by 200 ms folds a burst of title changes into one refresh of the title strip,
        // and the chain is tied to the activity's lifetime.
        sectionTitleBus
            .events()
            .filter(::containsSectionRemoteId)
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOnMain()
            .doOnNext(::refreshTitleLayout)
            .bindToActivity(activity)
            .subscribe()
        // firstElement ends the chain after the first DESTROY event, so boards are torn down only
        // once.
        activity.lifecycleEvents()
            .filter(::isDestroyEvent)
            .doOnNext(::onActivityDestroy)
            .firstElement()
            .subscribe()
    }

    /**
     * Logs a debug message with the home carousel logger, if it is enabled.
     */
    private inline fun logDebug(message: () -> String) {
        val logger = homeCarouselLog
        if (logger.isEnabled) {
            // The tag is the root tag alone for the root logger, or "tag: name" for any other
            // logger; message() is built only when logging is enabled.
            Log.d(if (logger === AppLogger.root) AppLogger.tag else AppLogger.tag + ": " + logger.name, message())
        }
    }

    /**
     * Returns null for the creation page, for an index outside the list, or for a section page
     * whose board is not instantiated.
     */
    fun getBoardAt(index: Int): SectionBoardView? {
        return (pages.getOrNull(index) as? CarouselPage.Section)
                ?.boardView
    }

    fun isCurrentPage(pageIndex: Int): Boolean {
        // Compares against lastPosition, so it is true only for the last index, which is the
        // creation page.
        return pageIndex == lastPosition
    }

    /**
     * Calls onDestroy on each live board but leaves the boardView references set.
     */
    fun destroyAllBoards() {
        pages.forEach {
            if (it is CarouselPage.Section) {
                it.boardView?.onDestroy()
            }
        }
    }

    /**
     * Asks the update for all opened pages (i.e., currently in the viewpager).
     */
    private fun scheduleSectionUpdate() {
        // Collects boards that report isFlipOpen and whose section was last updated more than 15 ×
        // 60 × 1000 = 900,000 ms ago; the refresh is posted to the pager's queue and nothing is
        // posted when the list is empty.
        pages
            .asSequence()
            .mapNotNull { (it as? CarouselPage.Section)?.boardView }
            .filter { it.isFlipOpen() }
            .mapNotNull { it.section }
            .filter { System.currentTimeMillis() - it.lastUpdateTime > 15 * 60 * 1000 }
            .toList()
            .takeIf { it.isNotEmpty() }
            ?.let { sections -> viewPager.post { updateSections(sections) } }
    }

    private fun updateSections(sections: List<Section>) {
        FeedItemHandler.refreshSections(sections, true, false)
    }

    /**
     * If there are no sections, stores the intent to update them when some appear.
     */
    fun requestSectionUpdate() {
        // Before the first non-empty setSections there are no boards to refresh, so the request is
        // remembered and run by setSections.
        if (hasSections) {
            scheduleSectionUpdate()
        } else {
            pendingSectionsUpdate = true
        }
    }

    /**
     * Sets if the flip is open.
     */
    fun setFlipOpen(value: Boolean) {
        flipOpen = value
        // Only the board at currentPosition is told; instantiateItem reapplies flipOpen when that
        // board is created again.
        getBoardAt(currentPosition)?.setFeedRefreshing(value, scrollToTop = false)
    }

    fun setSections(sections: List<Section>) {
        logDebug { "[setFavorites] ${sections.map { it.displayTitle }}" }
        val _pages = ArrayList<CarouselPage>(sections.size + 3)
        // Cover stories are always page 0 and are not taken from the sections argument.
        _pages += CarouselPage.Section(0 /* position */, FlipboardManager.instance.user.coverStories)
        for (section in sections) {
            // Each page's position is the list size before adding it; for sections A and B the
            // pages are [cover 0, A 1, B 2, creation 3].
            _pages += CarouselPage.Section(_pages.size, section)
        }
        this.sectionRemoteIds = sections.map { it.remoteId }
        _pages += CarouselPage.Creation(_pages.size)
        pages = _pages
        logDebug { "               -> $_pages" }
        // The title strip is handed the same adapter every time and reads titles and logos through
        // it.
        slidingTitleLayout.setElements(this /* always same reference! */)
        // Makes the pager call getItemPosition for every live view, which reconciles old views
        // with the new pages.
        notifyDataSetChanged()
        // An empty list never resets hasSections, so once sections have arrived later requests go
        // straight to scheduleSectionUpdate.
        if (sections.isNotEmpty()) {
            if (pendingSectionsUpdate) {
                pendingSectionsUpdate = false
                scheduleSectionUpdate()
            }
            hasSections = true
        }
    }

    /**
     * The pair is (pager position, saved board state); instantiateItem uses the bundle only when
     * it creates that exact position, then clears it.
     */
    fun setPendingState(state: Pair<Int, Bundle>?) {
        pendingState = state
    }

    override fun getItemCount(): Int {
        return count
    }

    /**
     * The light or dark logo is chosen from the activity theme's boolean attribute; the creation
     * page has no logo.
     */
    override fun getMastheadLogo(position: Int): Image? {
        val page = pages[position]
        return when {
            page is CarouselPage.Section -> {
                if (activity.getAttrBoolean(BoolResources.use_light_masthead)) {
                    page.section.meta.mastheadLogoLight
                } else {
                    page.section.meta.mastheadLogoDark
                }
            }
            else -> null
        }
    }

    override fun getMastheadAvatar(position: Int): Image? {
        val page = pages[position]
        return when {
            page is CarouselPage.Section -> page.section.meta.mastHeadAvatarLight
            else -> null
        }
    }

    /**
     * Reads the page from the view's tag set in instantiateItem, so views built elsewhere would
     * not be cleaned up here.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        view.clearAnimation()
        container.removeView(view)
        val page = view.tag

        logDebug { "[destroyItem] $page : DESTROYED (was at $position)" }

        if (page is CarouselPage.Creation) {
            creationPage = null
        } else if (page is CarouselPage.Section) {
            // Removing the current board reports the flip as closed and clears the activity's flip
            // view so it does not keep the removed board.
            if (page.position == currentPosition) {
                // Closing the current section page
                onFlipOpenStateChanged(false)
                activity.setFlipView(null)
            }
            page.boardView?.onDestroy()
            // Clearing the reference makes getBoardAt and getItem return null for this page until
            // it is instantiated again.
            page.boardView = null
        }
        container.clearDisappearingChildren()
    }

    override fun isPageSelected(position: Int): Boolean {
        return isCurrentPage(position)
    }

    /**
     * The creation title depends on login state and, when logged in, on whether board creation is
     * enabled; the dynamic today feed shows its author name or a default string.
     */
    override fun getTitle(position: Int): CharSequence {
        val page = pages[position]
        return when {
            page is CarouselPage.Creation -> {
                val stringId = when {
                    FlipboardManager.instance.isLoggedIn() && BoardCreationFeature.isEnabled() -> {
                        StringRes.board_creation_title_alt
                    }
                    FlipboardManager.instance.isLoggedIn() -> {
                        StringRes.board_creation_title
                    }
                    else ->
                        StringRes.board_creation_title_logged_out
                }
                (FlipboardManager.instance.appContext.getString(stringId))
            }

            page is CarouselPage.Section -> {
                if (page.section.isDynamicTodayFeed) {
                    page.section.authorName ?: FlipboardManager.instance.appContext.getString(StringRes.today_feed_title)
                } else {
                    // Other sections show their upper-cased title, or "…" while the title is null.
                    page.section.displayTitle?.uppercase() ?: "…"
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    override fun getCount(): Int {
        return pages.size
    }

    /**
     * Only the last page can be enabled, and only for a logged-in user.
     */
    override fun isCreationPageEnabled(position: Int): Boolean {
        return FlipboardManager.instance.isLoggedIn() && isCurrentPage(position)
    }

    /**
     * Returns the position (in the current page collection) of a page. This is used to decide if
     * doing nothing and keeping the view or destroy/create the view.
     */
    override fun getItemPosition(obj: Any): Int {
        // Every view carries its CarouselPage as its tag; a view without one fails the cast.
        val tag = (obj as View).tag
        val page = (tag as CarouselPage)
        val returnValue: Int

        when {
            page is CarouselPage.Creation -> {
                // The creation page follows the end of the list; going from 2 pages to 4 moves it
                // from 1 to 3 and returns 3.
                val position = lastPosition
                returnValue = if (page.position != position) {
                    logDebug { "[getItemPosition] $page : ${page.position} -> $position" }
                    page.position = position
                    position
                } else {
                    logDebug { "[getItemPosition] $page : UNCHANGED" }
                    PagerAdapter.POSITION_UNCHANGED
                }
            }
            page is CarouselPage.Section -> {
                val remoteId = page.section.remoteId
                // Not finding the section is an expected removal here, so no error is logged.
                val newPosition = indexOfSection(remoteId, logErrorIfNotFound = false)
                returnValue = if (newPosition == PagerAdapter.POSITION_NONE) {
                    logDebug { "[getItemPosition] $page : REMOVED" }
                    PagerAdapter.POSITION_NONE
                } else if (page.boardView == null
                        || page.boardView!!.boardType != NglExperiment.currentBoardType()) {
                    // When the NGL setting is modified (either because it's switched or because clean up
                    // is needed) we must destroy the current page view.
                    logDebug { "[getItemPosition] $page : REMOVED (disposing page view because NGL setting was modified)" }
                    // The pager destroys this view and calls instantiateItem for the new position,
                    // building a board of the current type.
                    PagerAdapter.POSITION_NONE
                } else {
                    // setSections creates fresh page objects with no board, so the live board is
                    // copied onto the new page; the view's tag still refers to the old page, which
                    // is why its position is updated below.
                    val sectionPage = pages[newPosition] as CarouselPage.Section
                    if (sectionPage !== page) {
                        sectionPage.boardView = page.boardView
                    }
                    if (page.position != newPosition) {
                        logDebug { "[getItemPosition] $page : ${page.position} -> $newPosition" }
                        page.position = newPosition
                        newPosition
                    } else {
                        logDebug { "[getItemPosition] $page : UNCHANGED" }
                        PagerAdapter.POSITION_UNCHANGED
                    }
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
        return returnValue
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself, so identity is enough.
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        val view: View

        if (page is CarouselPage.Creation) {
            // Create the board creation page.
            val creator = BoardCreator(activity, onCreateBoardClickListener)
            // Wrap the view to give the page its tag.
            view = FrameLayout(container.context).apply {
                // The wrapper carries the tag because getItemPosition and destroyItem read the
                // page from the view.
                tag = page
                addView(creator.contentView)
            }
            container.addView(view)
            creationPage = creator
        } else if (page is CarouselPage.Section) {
            // Extract the state when we recreate the board.
            val state =
                    if (pendingState?.first == position /* <-- check that we have the proper page!! */) {
                        // The bundle is handed over once; a later recreation of the same position
                        // starts without saved state.
                        pendingState!!.second.also {
                            pendingState = null
                        }
                    } else {
                        null
                    }
            // Create and store the board page.
            val board = FeedBoard(
                activity,
                model,
                page.section,
                "home_carousel",
                newFromView = false,
                useTransition = true,
                boardTopMargin = topMarginBaseValue + topMarginExtraValue,
                fromHomeScreen = false,
                flipOpenStateChangedListener = onFlipOpenStateChanged)
            // onCreate runs before the board's view is tagged and added to the container.
            board.onCreate(state)
            // Give the view the appropriate tag.
            page.boardView = board
            board.contentView.tag = page
            container.addView(board.contentView)
            view = board.contentView
            // When we recreate the state, restore flipOpen.
            if (position == currentPosition) {
                board.setFeedRefreshing(flipOpen, false)
            }
        } else {
           throw NoWhenBranchMatchedException()
        }

        logDebug { "[instantiateItem] $page : NEW (added at $position)" }
        return view
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val adjustedPosition = position + positionOffset
        // This is the index of the last section page, just before the creation page.
        val creationPagePosition = lastPosition - 1f

        // The offset is 0 until the scroll passes the last section page; with 4 pages, position 2
        // and offset 0.25, adjusted is 2.25 and the offset is 0.25.
        val offset = if (adjustedPosition > creationPagePosition) {
            adjustedPosition - creationPagePosition
        } else {
            0f
        }
        slidingTitleLayout.updateScrollOffset(
            offset,
            creationPage?.searchTextScale ?: 1f,
            creationPage?.searchOffset ?: 0f)
        onScrollPositionChanged(offset)
        // For the same scroll, 2.25 + 1 − 3 gives 0.25; the value is clamped to 0–1 and reaches 1
        // when the creation page is fully shown.
        val progress = MathUtils.clamp(adjustedPosition + 1 - lastPosition, 0f, 1f)
        creationPage?.onScrollProgress(progress)
    }

    override fun onPageSelected(position: Int) {
        // This is the only place currentPosition changes, so it may still point to an old index
        // right after setSections.
        currentPosition = position
    }

    /**
     * Equals the creation page's index; the pages list is never shorter than two after init, so
     * this is never below 1.
     */
    val lastPosition: Int
        get() = count - 1

    fun getCreationPage() = creationPage

    /**
     * Returns null for the creation page, an out-of-range index or a board that is not
     * instantiated.
     */
    fun getItem(position: Int): FeedBoard? = (pages.getOrNull(position) as? CarouselPage.Section)?.boardView

    /** Back in the foreground: updates the open boards whose content is stale. */
    fun submitDisplayUpdate() = requestSectionUpdate()

    /**
     * Null when the current page is the creation page or its board is not instantiated.
     */
    val currentFeedItems: List<FeedItem>?
        get() = getBoardAt(currentPosition)?.getFeedItems()

    fun getPageTrackingName(position: Int): String {
        // Specify usage for tracker
        val page = pages[position]
        // The name tells the tracker whether the page is the creation page or a section board.
        return when (page) {
            is CarouselPage.Creation -> "home_carousel_board_creation"
            is CarouselPage.Section -> "home_carousel_section"
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Given the remote id of a section of the home carousel, returns the corresponding position
     * (in the current page collection) or [PagerAdapter.POSITION_NONE] if not found.
     *
     *
     * *IMPORTANT: it's a LINEAR search!*
     */
    fun indexOfSection(sectionId: String, logErrorIfNotFound: Boolean = true): Int {
        // The first section page whose section matches the id wins, and cover stories at index 0
        // are searched too.
        for ((index, page) in pages.withIndex()) {
            if (page is CarouselPage.Section && page.section.matchesRemoteId(sectionId)) {
                return index
            }
        }
        if (logErrorIfNotFound) {
            // A non-fatal report records the id searched for with both the adapter's pages and the
            // sections currently held by SectionRequests.
            logNonFatal(RuntimeException("Section not found in Home Carousel"),
                    "Looking for section: $sectionId,\nCurrent pages in adapter: $pages," +
                    "\nCurrent pages in model: ${SectionRequests.currentSections()}")
        }
        return PagerAdapter.POSITION_NONE
    }

    fun getSectionAt(position: Int): Section? {
        // An index outside the page list throws, unlike getBoardAt, which returns null.
        val page = pages[position]
        return if (page is CarouselPage.Section) {
            page.section
        } else {
            null
        }
    }
}
