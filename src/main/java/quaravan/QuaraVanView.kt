/*
 * Shows one section's feed inside a topic-space container, with either a scrolling page view or a
 * flip pager wrapped in pull-to-refresh as the child, and a subsections bar above it. onCreate
 * asks FeedItemHandler to update the root section, and the result arrives on the main thread
 * through a serialized subject. onUpdateFeedSections then looks for tabs-style subsections and
 * decides which section loadSection shows and in which view. loadSection swaps the child, moving
 * the scroll, flip and page listeners from the old child to the new one. Every SectionBoardView
 * call is passed on to currentView, while savedState, feedRefreshing, flipOffset and flipOpen
 * persist across swaps.
 */
package quaravan

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import app.experiments.NglExperiment
import app.ui.SectionState
import app.ui.SnackbarHelper
import util.bindTo
import util.logNonFatal
import app.usage.UsageTracker2

import flipboard.activities.FlipboardActivity
import flipboard.gui.PullToRefreshLayout
import flipboard.gui.board.ScrollableSectionView
import flipboard.gui.board.SectionBoardView
import flipboard.gui.section.SectionView
import flipboard.gui.section.SectionViewPresenter
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppConfig
import flipboard.service.FeedItemHandler
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent

import events.EditionChangedEvent
import io.reactivex.rxjava3.subjects.PublishSubject

import resources.R

import app.cynono.SectionPageView

import util.getColorCompat
import util.observeOnMain

/**
 * A SectionBoardView that hosts a child board and replaces it whenever a different section or
 * subsection is selected.
 */
class QuaraVanView(
    private val activity: FlipboardActivity,
    private val model: SectionState,
    val section: Section,
    private val navFrom: String,
    private val navFromSection: Section? = null,
    private val navFromItem: FeedItem? = null,
    private val navFromFilter: UsageEvent.Filter? = null,
    private val launchedFromOtherApp: Boolean,
    private val isInHomeCarousel: Boolean,
    private val openSocialCard: Boolean = false,
    private val topOffset: Int,
    private val enabledpadPageFlipOnFirstPage: Boolean,
    private val onFlipOpenStateChanged: ((isOpening: Boolean) -> Unit)? = null
) : SectionBoardView {

    /** The call form of the home carousel pages ([feed.FeedBoard]). */
    constructor(
        activity: FlipboardActivity, model: SectionState, section: Section, navFrom: String, newFromView: Boolean,
        useTransition: Boolean, boardTopMargin: Int, fromHomeScreen: Boolean,
        flipOpenStateChangedListener: ((isOpening: Boolean) -> Unit)?
    ) : this(activity, model, section, navFrom, launchedFromOtherApp = newFromView, isInHomeCarousel = useTransition,
        topOffset = boardTopMargin, enabledpadPageFlipOnFirstPage = fromHomeScreen,
        onFlipOpenStateChanged = flipOpenStateChangedListener)

    /** Whether this board shows the scrolling (NGL) or the flipping layout. */
    val boardType = NglExperiment.currentBoardType()
    /**
     * Holds the value last passed to onFlipOpenStateChanged: it is set from flip progress and
     * cleared when the pager returns to page 0 without user input.
     */
    private var flipOpen = false

    fun isFlipOpen() = flipOpen

    /**
     * The child board that the overrides below delegate to. It is null until the first
     * loadSection, so until then isEmpty returns true and the other calls do nothing or return
     * null.
     */
    private var currentView: SectionBoardView? = null
    private var currentSection: Section? = null
    /**
     * Remembered so that a child created later starts in the same refresh state (see the end of
     * loadSection).
     */
    private var feedRefreshing = false
    /**
     * The subsections bar's vertical translation, kept between minus its height and 0, and reset
     * to 0 whenever a new page view is created.
     */
    private var flipOffset = 0F

    @SuppressLint("InflateParams")
    val contentView = LayoutInflater.from(activity).inflate(R.layout.section_view_topic_space, null) as ViewGroup
    private val sectionContainer = contentView.findViewById<ViewGroup>(R.id.topic_space_section_container)
    private val subsectionsBar = contentView.findViewById<TopicSpaceSubsectionsBar>(R.id.topic_space_subsections_bar).apply {
        setShowUnderline(!isInHomeCarousel)
    }
    private val loadingView = contentView.findViewById<ProgressBar>(R.id.topic_space_loading)

    private val savedState = SavedState()

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // The bar slides out with the content and back in. With a 120 px bar: dy 50 gives -50,
            // another dy 100 clamps to -120, and dy -30 brings it back to -90.
            flipOffset = (flipOffset - dy).coerceIn(-subsectionsBar.height.toFloat(), 0f)
            subsectionsBar.translationY = flipOffset
        }
    }

    init {
        // Inside the home carousel the bar gets an extra top margin.
        if (isInHomeCarousel) {
            val params = subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = activity.resources.getDimensionPixelSize(R.dimen.topic_space_subsections_bar_top_margin)
            subsectionsBar.layoutParams = params
        }
        loadingView.indeterminateDrawable.setColorFilter(activity.getColorCompat(R.color.brand_red), PorterDuff.Mode.SRC_IN)
        // The header is shown only in the carousel, and only when the section already has an item
        // from the remote.
        subsectionsBar.setHeaderViewVisible(isInHomeCarousel && section.hasItemFromRemote())
    }

    /**
     * Read once, so isNglEnabled gives the same answer for the whole life of this board.
     */
    private val nglEnabled = NglExperiment.isEnabled()

    /**
     * Listens to the flip pager. A programmatic return to page 0 counts as closed. Any page past 0
     * hands the pager to the activity as its flip view, and page 0 clears it.
     */
    private fun onPageSelected(position: Int, fromUser: Boolean) {
        if (!fromUser && position == 0) {
            flipOpen = false
            onFlipOpenStateChanged?.invoke(false)
        }
        if (position > 0) {
            activity.setFlipView((currentView as? SectionViewPresenter)?.getPager())
        } else {
            activity.setFlipView(null)
        }
    }

    /**
     * Replaces the child only when newSection differs from the one shown. The old child is told to
     * stop refreshing and is destroyed before the new one is built, so only one child reacts to
     * section events.
     */
    private fun loadSection(
        newSection: Section,
        fromNavSection: Boolean,
        fromSubtab: Boolean,
        useSectionPage: Boolean,
        savedInstanceState: Bundle?,
        subsections: List<ValidSectionLink>?
    ) {
        if (currentSection != newSection) {
            currentSection = newSection
            sectionContainer.removeAllViews()
            currentView?.setFeedRefreshing(false, false)
            currentView?.onDestroy()

            val view: View
            val newView: SectionBoardView
            if (useSectionPage) {
                // Only when the bar or header is visible: the old page view's listener is
                // detached, and the bar is animated back to fully shown over 200 ms.
                if (subsectionsBar.isSubsectionBarVisible() || subsectionsBar.isHeaderViewVisible()) {
                    (currentView as? SectionPageView)?.removeScrollListener(scrollListener)
                    flipOffset = 0F
                    subsectionsBar.animate().translationY(0f).setDuration(200).start()
                }
                // Gets the bar's current height, which is why the carousel path waits for the
                // bar's layout before calling here.
                val pageView = SectionPageView(
                    activity,
                    model,
                    newSection,
                    if (fromSubtab) "subtab" else navFrom,
                    launchedFromOtherApp,
                    isInHomeCarousel,
                    subsectionsBar.height,
                    SubsectionSelectHandler(newSection, subsections),
                    if (fromNavSection) section else null,
                    subsections,
                    savedState,
                    navFromSection,
                    navFromItem,
                    navFromFilter = navFromFilter
                )
                // The page view never restores from a Bundle; its state travels through the shared
                // savedState instead.
                pageView.onCreate(null)
                if (subsectionsBar.isSubsectionBarVisible() || subsectionsBar.isHeaderViewVisible()) {
                    pageView.addScrollListener(scrollListener)
                }
                view = pageView.rootView
                newView = pageView
            } else {
                // Detaches this board's listeners from the previous presenter's pager, so the old
                // pager no longer changes flipOpen or the activity's flip view.
                val pager = (currentView as? SectionViewPresenter)?.getPager()
                pager?.removeOnFlipProgressChangedListener(::onFlipProgressChanged)
                pager?.removeOnPageSelectedListener(::onPageSelected)
                // The scroller is used only outside the carousel, and only when the user has not
                // disabled it.
                val useScroller = !isInHomeCarousel && !FlipboardManager.instance.user.isScrollerDisabled()
                val showLoadingPage = FlipboardManager.instance.isLoadingPageEnabled && !newSection.isLoaded()
                // Pull-to-refresh is turned on in the carousel, or when showing a subsection of a
                // nav section.
                val enableRefresh = isInHomeCarousel || fromNavSection
                val presenter = SectionViewPresenter(
                    if (fromSubtab) "subtab" else navFrom, if (fromNavSection) section else null,
                    navFromSection, navFromItem, navFromFilter,
                    true, newSection, subsections, savedState,
                    SelectedSubsectionHandler(subsections), useScroller,
                    showLoadingPage, launchedFromOtherApp, enableRefresh, isInHomeCarousel, openSocialCard,
                    false, ::activity
                )
                presenter.getPager().addOnFlipProgressChangedListener(::onFlipProgressChanged)
                presenter.getPager().addOnPageSelectedListener(::onPageSelected)
                presenter.getPager().setBlockParentTouchesAfterFirstPage(true)
                presenter.onCreate(savedInstanceState)
                // Set right away when enabledpadPageFlipOnFirstPage is true, rather than waiting
                // for a page past 0 to be selected.
                if (enabledpadPageFlipOnFirstPage) {
                    activity.setFlipView(presenter.getPager())
                }
                val refreshLayout = PullToRefreshLayout(activity)
                // The refresh spinner appears at topOffset and travels one feed_card_spacing
                // further down.
                refreshLayout.setProgressViewOffset(
                    false,
                    topOffset,
                    topOffset + activity.resources.getDimensionPixelOffset(R.dimen.feed_card_spacing)
                )
                refreshLayout.setColorSchemeResources(R.color.brand_red)
                refreshLayout.setOnRefreshListener { reloadSection(newSection, refreshLayout) }
                refreshLayout.addView(presenter.getFlipView())
                // Drives the pull-to-refresh spinner from section events, skipping load-more
                // events; bindTo ties the subscription to the layout.
                newSection.itemEventBus.events()
                    .bindTo(refreshLayout)
                    .filter(::isNotLoading)
                    .observeOnMain()
                    .doOnNext { event -> updateRefreshing(refreshLayout, event) }
                    .subscribe(EditionChangedEvent())
                newView = presenter
                view = refreshLayout
            }

            // Whichever child was built, error events from the section show a snackbar on that
            // view.
            newSection.itemEventBus.events()
                .bindTo(view)
                .filter { it is Section.SectionItemEvent.Error }
                .map { it as Section.SectionItemEvent.Error }
                .doOnNext { failed -> showFeedError(view, this, failed) }
                .subscribe(EditionChangedEvent())

            sectionContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The new child inherits the last refresh state set on this board.
            newView.setFeedRefreshing(feedRefreshing, false)
            currentView = newView
        } else if (!isEmpty()) {
            // The same section was requested again, so only paging is re-enabled, and only when
            // the child has content.
            setPagesEnabled()
        }
    }

    /**
     * Records a pull-down reload event, then asks FeedItemHandler for an update. When that returns
     * false, the spinner is stopped here, since it is otherwise turned off only by a later End or
     * Error event.
     */
    private fun reloadSection(newSection: Section, refreshLayout: PullToRefreshLayout) {
        UsageTracker2.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, newSection).apply {
            set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
            submit()
        }
        if (!FeedItemHandler.updateSection(newSection, false, newSection.needsRefresh())) {
            refreshLayout.setRefreshing(false)
        }
    }

    /**
     * Load-more events are filtered out, so loading further pages never toggles the
     * pull-to-refresh spinner.
     */
    private fun isNotLoading(event: Section.SectionItemEvent) = !event.isLoadMore

    /**
     * A Cached event turns the spinner on, End or Error turns it off, and any other event leaves
     * it as it is.
     */
    private fun updateRefreshing(refreshLayout: PullToRefreshLayout, event: Section.SectionItemEvent) {
        if (event is Section.SectionItemEvent.Cached) {
            refreshLayout.setRefreshing(true)
        } else if (event is Section.SectionItemEvent.End || event is Section.SectionItemEvent.Error) {
            refreshLayout.setRefreshing(false)
        }
    }

    private fun showFeedError(view: View, quaraVan: QuaraVanView, failed: Section.SectionItemEvent.Error) {
        // The exception is logged only when the error carries one; the snackbar is shown in every
        // case.
        SnackbarHelper.show(view, quaraVan.activity, R.string.feed_load_error_message, -1)
        failed.exception?.let { e -> logNonFatal(e, "Error occurred during feed processing") }
    }

    /**
     * Used when there are no subsections. The bar is hidden, the header shows only if the section
     * has remote items and needs a refresh, and the page view is used exactly when
     * section.needsRefresh() is true; otherwise the flip presenter is used.
     */
    private fun loadDefaultSection(savedInstanceState: Bundle?) {
        subsectionsBar.setSubsectionBarVisible(false)
        subsectionsBar.setHeaderViewVisible(section.hasItemFromRemote() && section.needsRefresh())
        loadSection(section, false, false, section.needsRefresh(), savedInstanceState, null)
    }

    private fun onUpdateFeedSections(savedInstanceState: Bundle?, updateFeedSections: List<Section>) {
        // Takes the first returned section and its first sidebar group with a "tabs" render hint,
        // and keeps the items that convert to a ValidSectionLink. No section, no such group or no
        // valid item leads to the default section.
        val subsections = updateFeedSections.getOrNull(0)?.sidebarGroups2?.firstOrNull { sidebarGroup ->
            sidebarGroup.renderHints.any { it.type == "tabs" }
        }?.items?.mapNotNull { it.toValidSectionLink() }
        if (subsections.isNullOrEmpty()) {
            loadDefaultSection(savedInstanceState)
        } else {
            // The first subsection is shown first.
            val selectedSubsection = subsections[0]
            // With NGL neither forced nor enabled, the bar and header are hidden, and the flip
            // presenter gets the list itself through SelectedSubsectionHandler.
            if (!AppConfig.current().forceNglForTopicSpaces && !isNglEnabled()) {
                subsectionsBar.setSubsectionBarVisible(false)
                subsectionsBar.setHeaderViewVisible(false)
                val selectedSectionStrings = FlipboardManager.instance.user.getSectionByLink(selectedSubsection)
                loadSection(selectedSectionStrings, true, false, false, null, subsections)
            } else if (isInHomeCarousel) {
                // In the carousel the bar lists the subsections and handles selection, so the page
                // view is given no subsections list.
                subsectionsBar.setSubsections(subsections, selectedSubsection.remoteId, savedState, InitialSubsectionHandler())
                // The section page needs the bar's measured height, so wait for its layout if needed
                if (ViewCompat.isLaidOut(subsectionsBar) && !subsectionsBar.isLayoutRequested) {
                    val selectedSectionStrings = FlipboardManager.instance.user.getSectionByLink(selectedSubsection)
                    loadSection(selectedSectionStrings, true, false, true, null, null)
                } else {
                    subsectionsBar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View, i: Int, i2: Int, i3: Int, i4: Int, i5: Int, i6: Int, i7: Int,
                            i8: Int
                        ) {
                            // Removed first, so that only the first layout after registration
                            // loads the section.
                            view.removeOnLayoutChangeListener(this)
                            val selectedSectionStrings = FlipboardManager.instance.user.getSectionByLink(selectedSubsection)
                            loadSection(selectedSectionStrings, true, false, true, null, null)
                        }
                    })
                }
            } else {
                // NGL outside the carousel: the bar is hidden and the page view gets the list,
                // with selection handled by SubsectionSelectHandler.
                subsectionsBar.setSubsectionBarVisible(false)
                val selectedSectionStrings = FlipboardManager.instance.user.getSectionByLink(selectedSubsection)
                loadSection(selectedSectionStrings, true, false, true, null, subsections)
            }
        }
    }

    /**
     * Handles selections in the bar. fromSubtab is true, so the page view's navFrom becomes
     * "subtab", and no list is passed because the bar already shows it.
     */
    private inner class InitialSubsectionHandler : (ValidSectionLink) -> Unit {
        override fun invoke(selectedSubsection: ValidSectionLink) {
            val selectedSectionStrings = FlipboardManager.instance.user.getSectionByLink(selectedSubsection)
            loadSection(selectedSectionStrings, true, true, true, null, null)
        }
    }

    /**
     * Takes the spinner out of the view tree. It runs when the update stream of onCreate
     * terminates.
     */
    private fun hideLoading() {
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)
    }

    /**
     * Handles subsection selections inside a page view. It drops model's sectionStrings entry for
     * the section being left, then loads the selected one in a new page view that keeps the same
     * list.
     */
    private inner class SubsectionSelectHandler(
        private val newSection: Section,
        private val subsections: List<ValidSectionLink>?
    ) : (ValidSectionLink) -> Unit {
        override fun invoke(selectedSectionLink: ValidSectionLink) {
            (model.sectionStrings as MutableMap<Section, String>).remove(newSection)
            val selectedSectionStrings = FlipboardManager.instance.user.getSectionByLink(selectedSectionLink)
            loadSection(selectedSectionStrings, true, true, true, null, subsections)
        }
    }

    /**
     * The same as SubsectionSelectHandler for the flip path: it keeps useSectionPage false and
     * leaves model's sectionStrings unchanged.
     */
    private inner class SelectedSubsectionHandler(
        private val subsections: List<ValidSectionLink>?
    ) : (ValidSectionLink) -> Unit {
        override fun invoke(selectedSectionLink: ValidSectionLink) {
            val selectedSectionStrings = FlipboardManager.instance.user.getSectionByLink(selectedSectionLink)
            loadSection(selectedSectionStrings, true, true, false, null, subsections)
        }
    }

    private fun onFlipProgressChanged(position: Float, positionPixelOffset: Int, currentPage: Int) {
        // Snaps values within 0.001 of either end, so 0.9995 becomes 1 and 0.0004 becomes 0.
        val newPosition = if (position < 0.001) 0f else if (position > 0.999) 1f else position

        // On page 0 the board counts as open unless the position is exactly 1 after snapping, so
        // 0.5 is open. On other pages it updates only at a zero pixel offset, counting as open
        // unless the position is 0.
        if (currentPage == 0) {
            flipOpen = newPosition != 1f
            onFlipOpenStateChanged?.invoke(newPosition != 1f)
        } else if (positionPixelOffset == 0) {
            flipOpen = newPosition != 0f
            onFlipOpenStateChanged?.invoke(newPosition != 0f)
        }
    }

    /**
     * Holds a [Parcelable] state shared by the section views and the subsections bar.
     */
    class SavedState {
        /**
         * The same instance is passed to every child and to the bar, so a value stored here
         * outlives child swaps.
         */
        var state: Parcelable? = null
    }

    override fun isNglEnabled() = nglEnabled

    override fun getCurrentSection() = currentSection
    /**
     * With no child these return Unit, or null for the getters, and isEmpty reports true.
     */
    override fun setPage(k: Int) = currentView?.setPage(k) ?: Unit
    override fun setPagesEnabled(b: Boolean) = currentView?.setPagesEnabled(b) ?: Unit
    override fun isEmpty() = currentView?.isEmpty() ?: true
    override fun getSavedState() = currentView?.getSavedState()
    override fun getFeedItems() = currentView?.getFeedItems()
    override fun setFeedRefreshing(b: Boolean, b2: Boolean) {
        // Stored even when there is no child yet, so the next child picks it up.
        feedRefreshing = b
        currentView?.setFeedRefreshing(b, b2)
    }

    override fun refresh() = currentView?.refresh() ?: Unit

    /** The board became the carousel's current page ([onPage]) or left it. */
    fun setOnPage(onPage: Boolean, forceAll: Boolean) {
        // Being the current page turns refreshing on, and leaving it turns refreshing off;
        // setActive is then passed on only to a flip SectionView.
        setFeedRefreshing(onPage, false)
        (currentView as? SectionView)?.setActive(onPage, forceAll)
    }

    /** The screen became (in)active while the board is its current page. */
    fun setActive(active: Boolean, forceAll: Boolean) = setOnPage(active, forceAll)

    /** Whether the board shows its first page: nothing flipped or scrolled past it. */
    fun isActive(): Boolean = when (val view = currentView) {
        is SectionView -> view.isAtFirstPage()
        is ScrollableSectionView -> view.layoutManager.findFirstCompletelyVisibleItemPosition() <= 0
        else -> true
    }

    fun scrollToTop() = setPage(0)

    /**
     * The child's saved state, or null when there is no child.
     */
    fun getState(): Bundle? = getSavedState()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Serialized so sections can be emitted from any thread; handling is moved to the main
        // thread, and the loading view is removed when the stream ends.
        val updateFeedSubject = PublishSubject.create<List<Section>>().toSerialized()
        updateFeedSubject.bindTo(activity)
            .observeOnMain()
            .doOnNext { updateFeedSections -> onUpdateFeedSections(savedInstanceState, updateFeedSections) }
            .doOnTerminate { hideLoading() }
            .subscribe(EditionChangedEvent())
        var updating = false
        // A fresh start requests an update whose result arrives through the subject. On a restore
        // the spinner is hidden and the default section is loaded directly.
        if (savedInstanceState == null) {
            updating = FeedItemHandler.updateSections(
                listOf(section), false, section.needsRefresh(), 0,
                updateSubject = updateFeedSubject, activity = activity
            )
        } else {
            loadingView.visibility = View.GONE
        }
        // When no update was started, the subject never delivers sections, so the default section
        // is shown now.
        if (!updating) {
            loadDefaultSection(savedInstanceState)
        }
    }

    /**
     * Only the current child needs this, because each earlier child was destroyed when loadSection
     * replaced it.
     */
    override fun onDestroy() = currentView?.onDestroy() ?: Unit
}
