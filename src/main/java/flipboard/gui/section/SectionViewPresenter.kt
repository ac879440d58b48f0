/*
 * Shows one section's feed as a paged flip view. The constructor builds the pager, either
 * horizontal with a scrubber or a bare vertical FlipView depending on an app setting, and adds
 * page listeners that feed SectionPaginator. onCreate must run next: it creates the
 * SectionItemViews adapter, restores saved state, adds the header and footer pages and subscribes
 * to the event buses, and onDestroy undoes this. Visibility changes pass through setActive into
 * onShown and onHidden, which toggle the paginator and pair page-view tracking start and end calls
 * through an atomic flag. Item clicks, toolbar menu items and compose results are routed from here
 * to openers, dialogs and refresh calls.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipView
import flipboard.gui.board.FastSectionSwitcher
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.MagazineActions
import flipboard.gui.section.SectionView
import flipboard.gui.section.item.StoryRoundupView
import flipboard.io.SectionRequests
import events.EditionChangedEvent
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AdTracker
import flipboard.service.AppManager
import flipboard.service.CommentaryCache
import flipboard.service.FeedItemHandler
import flipboard.service.PrivacyToggler
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentFactory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import app.resources.ColorRes
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.ui.Logger
import app.ui.SocialActions
import util.activityFromView
import util.bindToView
import util.dismissIfShown
import util.showTextSnackbar
import app.usage.UsageTracker2
import compose.ComposeLauncher
import search.SearchLauncher
import quaravan.QuaraVanView
import util.AppStateHelper
import util.ViewUtils
import viewevents.ViewObservables
import util.markActive
import lifecycle.ActivityLifecycle
import java.util.concurrent.atomic.AtomicBoolean

/**
 * getActivity must return an activity while the constructor runs, or construction throws. Later
 * calls may return null, and each caller then skips its work.
 */
class SectionViewPresenter(
    private val originalNavFrom: String,
    private val parentSection: Section? = null,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    navFromFilter: UsageEvent.Filter? = null,
    private val showToolbar: Boolean,
    private val section: Section,
    private val subsections: List<ValidSectionLink>? = null,
    private val subsectionsBarState: QuaraVanView.SavedState? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val followButtonEnabled: Boolean,
    private val enableFlipToRefresh: Boolean,
    private val launchedFromOtherApp: Boolean,
    suppressMagazineCover: Boolean,
    private val inHomeCarousel: Boolean = false,
    private val openSocialCard: Boolean = false,
    private var active: Boolean,
    private val getActivity: () -> FlipboardActivity?
) : SectionView, View.OnClickListener, Toolbar.OnMenuItemClickListener {

    /**
     * Stays null until onCreate, so every use before then, such as paginator callbacks and
     * scrubber label clicks, goes through a safe call and does nothing.
     */
    private var adapter: SectionItemViews? = null
    /**
     * Holds each bus subscription made in onCreate; onDestroy disposes and clears them all.
     */
    private val subscriptions = mutableListOf<Disposable>()
    /**
     * resumeTracking sets this to true and pauseTracking sets it back to false, so it records
     * whether a trackStart is still open. compareAndSet makes sure each start gets at most one
     * end, even when visibility changes and app-state events both fire.
     */
    private val isBackgrounded = AtomicBoolean(false)
    private val pageViewTracker = PageViewTracker(
        inHomeCarousel = inHomeCarousel,
        parentSection = parentSection,
        navFromSection = navFromSection,
        navFromItem = navFromItem,
        navFromFilter = navFromFilter
    )
    /**
     * Null when the vertical pager without a scrubber is built, so every scrubber call uses a safe
     * call.
     */
    private val scrubber: SectionScrubber?
    private var dismissed = false
    /**
     * True between onShown and onHidden; it gates app-state events and decides whether onDestroy
     * has to call onHidden.
     */
    private var resumed = false
    /**
     * Becomes "background" after a backgrounding pause and originalNavFrom after onHidden, so the
     * next trackStart reports where the user came from.
     */
    private var navFrom = originalNavFrom
    override val initialSection: Section = section
    private val contentView: View
    private val pager: FlipView
    /**
     * The paginator pushes each new page grouping into the adapter; groupings produced before
     * onCreate are dropped because the adapter is still null.
     */
    private val paginator = SectionPaginator(section, {
        state -> adapter?.setGroups(state)
    }, suppressMagazineCover, getActivity, inHomeCarousel, pageViewTracker, originalNavFrom, openSocialCard)
    private var snackbar: Snackbar? = null
    /**
     * Reports a settled page only once a flip has fully stopped, not during the flip animation.
     */
    private val pageStateListener = { state: FlipView.State ->
        if (state == FlipView.State.IDLE) {
            paginator.onPageSettled(pager.currentPageIndex)
        }
    }
    /**
     * Sends the pager size to the paginator on every layout pass, so page grouping follows the
     * current dimensions; onDestroy removes this listener.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        paginator.setPageSize(pager.width, pager.height)
    }

    init {
        val activity = getActivity() ?: throw IllegalStateException("Activity must not be null when creating SectionViewPresenter")
        // An app-level switch picks between the scrubber layout and a plain vertical FlipView
        // created in code.
        val showNewScrubber = AppManager.instance.useSectionScrubber()
        if (showNewScrubber) {
            val rootView = View.inflate(activity, LayoutRes.section_view, null)
            contentView = rootView
            pager = rootView.findViewById<View>(IdRes.section_view_flipview) as FlipView
            val sectionScrubber: SectionScrubber = rootView.findViewById(IdRes.section_scrubber)
            scrubber = sectionScrubber
            pager.setOrientation(FlipView.Orientation.HORIZONTAL)
            // The scrubber follows page changes, and its own listener moves the pager the other
            // way when the user drags it.
            pager.addPageChangeListener { index: Int, _: Boolean -> sectionScrubber.setPosition(index) }
            sectionScrubber.setScrubberListener(SectionScrubberListener(pager))
            sectionScrubber.setLeftLabelClick { pager.flipTo(0, true) }
            // Jumps to the last page, count − 1; with 8 pages it flips to index 7.
            sectionScrubber.setRightLabelClick { adapter?.let { pager.flipTo(it.getCount() - 1, true) } }
        } else {
            scrubber = null
            pager = FlipView(activity)
            pager.setOrientation(FlipView.Orientation.VERTICAL)
            pager.setId(IdRes.section_flipview)
            contentView = pager
        }

        if (inHomeCarousel && section.isCoverStories()) {
            // Records the cover stories trace once the first page can be shown
            ViewObservables.globalLayouts(pager)
                .filter { canLoadPages() }
                .observeOn(AndroidSchedulers.mainThread())
                .take(1)
                .doOnEach {
                    // take(1) above means this trace is reported only for the first layout pass in
                    // which the paginator is on the cover page.
                    HomeCarouselActivity.seenContentInCoverStories {
                        putAttribute("content_source", paginator.getContentSource())
                        putAttribute("ui_type", "Bottom Nav")
                        putAttribute("favorite_count", SectionRequests.favoriteCount().toString())
                    }
                }
                .subscribe()
        }

        // Keeps two pages on each side of the current page prepared.
        pager.setOffscreenPageLimit(2)
        pager.addFlipStateListener(pageStateListener)
        pager.addPageChangeListener { pageIndex: Int, _: Boolean ->
            paginator.onPageChanged(pageIndex)
            // flipCount grows by one for each page change, programmatic flips included.
            pageViewTracker.flipCount = pageViewTracker.flipCount + 1
            CommentaryCache.onPageFlipped(pageIndex, paginator.getPageCount())
            // on the last page the next page of the feed loads, unless loading more is turned off
            if (pageIndex >= paginator.getPageCount() - 1 && AppManager.instance.getRemoteConfig().getLoadMoreMode() != "disabled") {
                // With 5 pages, reaching index 4 starts a fetch. Every later arrival at the last
                // page starts another fetch.
                SectionRequests.fetchMore(section).subscribe(EditionChangedEvent())
            }

            // The grouping prompt is checked only on reaching the second page, and only when the
            // section has at least one item that is not a section cover.
            if (pageIndex == 1) {
                val canShowGroupingPrompt = section.getItems().any { item -> !item.isSectionCover }
                if (canShowGroupingPrompt) {
                    GroupMagazineInvites.showPromptIfListed(pager.activityFromView(), section)
                }
            }
        }
    }

    override fun saveInstanceState(): Bundle? {
        AppManager.instance.getCrashInfo().breadcrumbs.add("save_state_for_${section.getRemoteId()}")
        // Returns null when the paginator cannot save, so onCreate then restores from nothing and
        // keeps the default page.
        return if (paginator.canSaveState()) Bundle().apply {
            putBundle("paginator", paginator.saveState())
            putInt("section_page_index", pager.currentPageIndex)
        } else null
    }

    /**
     * An index of 0 or below counts as the first page.
     */
    override fun isAtFirstPage(): Boolean = pager.currentPageIndex <= 0

    override fun isDismissed(): Boolean = dismissed

    override fun scrollToPage(index: Int) {
        pager.flipTo(index, true)
    }

    override fun updateSnackbar(hasNewItems: Boolean) {
        // The index from before the flip to the top is passed to showSnackbar. Any previous
        // snackbar is dismissed first, so at most one is held.
        val index = pager.currentIndex
        pager.flipTo(0, true)
        snackbar?.dismissIfShown()
        snackbar = null

        if (hasNewItems) snackbar = showSnackbar(pager, index)
    }

    /**
     * Returns null before onCreate, or when the current index has no group.
     */
    override fun getCurrentItems(): List<FeedItem>? = adapter?.getGroups()?.getOrNull(pager.currentPageIndex)?.items

    /**
     * A real change updates the flag and the view marker. With forceAll set, onShown and onHidden
     * are skipped. The item tracker is updated on every call, even when nothing changed.
     */
    override fun setActive(active: Boolean, forceAll: Boolean) {
        if (this.active != active) {
            this.active = active
            contentView.markActive(active)
            if (!forceAll) {
                if (active) onShown()
                else onHidden()
            }
        }
        paginator.getItemTracker().setActive(active)
    }

    override fun onIdle() {}

    override fun onClick(v: View) {
        if (AppManager.instance.isClickBlocked()) {
            return
        }
        // Views with no tag, and section covers, are not opened.
        val item = (v.tag as FeedItem?)?.takeIf { !it.isSectionCover }
        if (item == null) {
            val log = sectionViewLog
            if (log.isEnabled) {
                // The log tag carries the logger's name unless the default logger is used.
                Log.d(if (log === Logger.DEFAULT) Logger.logTag else Logger.logTag + ": " + log.name,
                        "View had a null tag or item is section cover, can't handle click")
            }
            return
        }

        val section = section
        val activity = getActivity() ?: return
        val validItem = item.toValidItem() ?: return
        val pageIndex = paginator.getPageInfo().getIndex()
        // Story roundup views open at position 0 with "story_roundup" as the source; other views
        // pass null and "layout".
        val isItemWebPage = v is StoryRoundupView

        SectionItemOpener.openItem(validItem, section, pageIndex, if (isItemWebPage) 0 else null,
                activity, false, v, if (isItemWebPage) "story_roundup" else "layout")
        paginator.getItemTracker().onItemClicked(item)

        pageViewTracker.itemClickCount = pageViewTracker.itemClickCount + 1

        // A flint ad on the item's group records a click. The native custom template ad is taken
        // from the item itself for sponsored storyboards and from the group otherwise.
        val group = item.parentGroup
        val ad = group?.flintAd
        if (ad != null) {
            AdTracker.trackClick(ad)
        }

        val nativeCustomTemplateAd = if (item.isSponsoredStoryboard) item else group
        nativeCustomTemplateAd?.dfpNativeCustomTemplateAd?.performClick("collection")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val onSectionSwitcherClickListener = View.OnClickListener { openSectionSwitcher() }
        val activity = getActivity() ?: return
        val createdAdapter = SectionItemViews(activity, section, parentSection, subsections,
                subsectionsBarState, onSubsectionSelected, this, this, { updateSnackbar() }, onSectionSwitcherClickListener,
                { pageViewTracker.flipCount = pageViewTracker.flipCount + 1 }, navFrom, showToolbar, followButtonEnabled, launchedFromOtherApp, pageViewTracker, inHomeCarousel,
                { group -> paginator.updateGroup(group) }
        )
        // The adapter is assigned before restoreState, so any groups the paginator publishes while
        // restoring reach it.
        adapter = createdAdapter
        paginator.restoreState(savedInstanceState?.getBundle("paginator")?.also {
            AppManager.instance.getCrashInfo().breadcrumbs.add("restore_state_for_${section.getRemoteId()}")
        })
        pager.setAdapter(createdAdapter)
        if (savedInstanceState != null) {
            val index = savedInstanceState.getInt("section_page_index")
            // The saved index is checked against the adapter. For example, a saved index of 7 with
            // only 5 pages logs a non-fatal error and leaves the pager on its default page.
            if (createdAdapter.getCount() > index && index >= 0) {
                pager.setCurrentPageIndex(index)
            } else {
                Logger.logNonFatal(IllegalStateException("Restored page index doesn't exist"), "Index was $index, but adapter size was ${createdAdapter.getCount()}")
            }
        }

        if (enableFlipToRefresh) {
            val headerPage = LayoutInflater.from(activity).inflate(LayoutRes.pull_to_refresh_header, pager, false)
            pager.setHeaderPage(headerPage, PullToRefreshListener(headerPage as PullToRefreshPage, this))
        }

        // This is the same setting that stops fetchMore on the last page. When loading more is
        // disabled, the footer becomes a pull-to-refresh page; otherwise it is a plain page in the
        // theme background color with no listener.
        if (AppManager.instance.getRemoteConfig().getLoadMoreMode() == "disabled") {
            val footerPage = LayoutInflater.from(activity).inflate(LayoutRes.pull_to_refresh_footer, pager, false)
            val pullToRefreshPage = footerPage as PullToRefreshPage
            pullToRefreshPage.setStateNotOverFlipTextId(StringRes.footer_not_over_flip)
            pullToRefreshPage.setStateOverFlipTextId(StringRes.footer_over_flip)
            pager.setFooterPage(footerPage, PullToRefreshListener2(pullToRefreshPage, this))
        } else {
            val view = View(activity)
            view.setBackgroundColor(ViewUtils.getThemeColor(activity, ColorRes.page_background))
            pager.setFooterPage(view, null)
        }

        // The scrubber's page count is set now and again on every adapter data change.
        scrubber?.setNumberOfPages(createdAdapter.getCount())
        createdAdapter.registerDataSetObserver(object: DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(createdAdapter.getCount())
            }
        })
        pager.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener)
        // App-state events act only while this presenter is resumed, so a hidden section does not
        // start tracking when the app returns.
        subscriptions.add(ViewUtils.observeOnMain(AppStateHelper.events)
                .doOnNext { event ->
                    if (resumed) {
                        when (event) {
                            is AppStateHelper.Event.Resumed -> resumeTracking()
                            is AppStateHelper.Event.Backgrounded -> pauseTracking("background")
                            else -> {}
                        }
                    }
                }
                .subscribe())

        // setActive only acts on a change, so a presenter created active has to call onShown here
        // itself.
        if (active) {
            onShown()
            contentView.markActive(active)
        }

        subscriptions.add(activity.lifecycle()
                .doOnNext { event ->
                    when (event) {
                        ActivityLifecycle.PAUSE -> pageViewTracker.onPause()
                        ActivityLifecycle.RESUME -> pageViewTracker.onResume()
                        else -> {
                        }
                    }
                }
                .subscribe())

        // Adds the time spent from page-view bus events that carry this section's remote id.
        subscriptions.add(PageViewTracker.bus.events()
                .filter { event -> event.sectionId == section.getRemoteId() }
                .doOnNext { event -> pageViewTracker.timeSpent = pageViewTracker.timeSpent + event.timeSpent }
                .subscribe())

        subscriptions.add(AppManager.instance.getUser().eventBus.events()
                .doOnNext { event ->
                    if (event is User2.Event && event.section.isGroup) {
                        // Group events without an id are skipped.
                        paginator.refreshGroup(event.section.id ?: return@doOnNext)
                    }
                }
                .subscribe())

        subscriptions.add(Section.sectionEventsBus
                .events()
                .bindToView(contentView)
                .filter { event -> event is Section.SectionEvent.Opened }
                .doOnNext { event -> if (this.section == event.section) contentView.showTextSnackbar(activity, StringRes.section_opened, Snackbar.LENGTH_SHORT) }
                .subscribe())

        subscriptions.add(ViewUtils.subscribeOnMain(section.getItemEventBus().events()
                .bindToView(contentView)
                .filter { event -> event is Section.ItemEvent.FetchTriggered })
                .doOnNext { snackbar?.dismissIfShown(); snackbar = null }
                .subscribe())
    }

    override fun onDestroy() {
        snackbar = null
        paginator.destroy()
        pager.getViewTreeObserver()?.removeOnGlobalLayoutListener(layoutListener)
        pager.removeFlipStateListener(pageStateListener)
        subscriptions.forEach { it.dispose() }
        subscriptions.clear()
        // Closes an open tracking period when the presenter is torn down while still shown.
        if (resumed) onHidden()
    }

    /**
     * Returns false for ids not handled here, so other handlers can take the click.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val id = item.itemId
        val activity = getActivity()
        when {
            // Scroll to top reuses updateSnackbar: it flips to page 0 and removes the snackbar
            // without showing a new one.
            id == IdRes.menu_scroll_to_top -> updateSnackbar(false)
            id == IdRes.menu_share -> activity?.let {
                SocialActions.shareSection(it, section, "layout")
            }
            id == IdRes.menu_compose -> {
                UsageTracker2.create(section.getTrackingId(), "flip_compose").submit()
                activity?.let {
                    // For communities the checks run in order: membership first, then anonymous
                    // user, then unconfirmed email, and only then compose opens.
                    if (section.isCommunity) {
                        val user = AppManager.instance.getUser()
                        val account = user.getAccount("flipboard")
                        val userService = account?.getUserService()
                        when {
                            !section.getMeta().isMember -> ComposeLauncher.showJoinDialog(it, section, "flip_compose")
                            user.isAnonymous -> PrivacyToggler.showSignUpPrompt(it, "post")
                            userService != null && !userService.confirmedEmail -> PrivacyToggler.showConfirmEmailPrompt(it, section.getRemoteId(), section.getTitle(), userService.email, "post", "flip_compose")
                            else -> IntentFactory.openCompose(it, section.getMeta().profileSectionLink, section.getRemoteId(), 20035) { requestCode: Int, resultCode: Int, intent: Intent? ->
                                onComposeResult(requestCode, resultCode, intent)
                            }
                        }
                    } else {
                        IntentFactory.openCompose(it, section.getMeta().profileSectionLink, section.getRemoteId(), 20035) { requestCode: Int, resultCode: Int, intent: Intent? ->
                            onComposeResult(requestCode, resultCode, intent)
                        }
                    }
                }
            }
            id == IdRes.menu_search -> activity?.let { SearchLauncher.newInstance(null).show(it, "search") }
            // When a parent section exists, the parent is removed instead of this section.
            id == IdRes.menu_remove_section -> AppManager.instance.getUser().removeSection(parentSection ?: section, true, "layout", null, null)
            id == IdRes.menu_magazine_actions -> activity?.let { MagazineActions.showOptions(it, section, UsageEvent.MethodEventData.overflow_menu, "layout") }
            id == IdRes.menu_invite -> activity?.let { GroupMagazineInvites.showInviteDialog(it, section) }
            id == IdRes.menu_block -> activity?.let { SocialActions.blockSection(section, it) }
            id == IdRes.menu_report -> activity?.let {
                // Reporting is offered only when the section has a user id.
                val user = section.getUserId()
                if (user != null)
                    SocialActions.Reporting.showReportConfirmation(it, user, section.getMeta().authorUsername, section)
            }
            id == IdRes.menu_mute_profile -> activity?.let {
                // The mute dialog opens only when the section has a profile section link.
                section.getMeta().getProfileSectionLink()?.let { link -> SocialActions.showMuteProfileDialog(it, link) }
            }
            id == IdRes.menu_density -> activity?.let {
                it.startActivity(Intent(it, SettingsDensityActivity::class.java).putExtra("extra_section_id", section.getRemoteId()))
            }
            else -> return false
        }
        return true
    }

    /**
     * Pages count as ready to show once the paginator is on its cover page.
     */
    private fun canLoadPages(): Boolean = paginator.isCoverPage()

    private fun onComposeResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The section is refreshed only after a successful compose; a cancelled or failed compose
        // changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            FeedItemHandler.refreshSection(section, false, false)
        }
    }

    private fun pauseTracking(forceUpdateNavFrom: String) {
        // Ends tracking only if a start is still open, then stores the given value as navFrom for
        // the next start. A background pause stores "background"; onHidden stores originalNavFrom.
        if (isBackgrounded.compareAndSet(true, false)) {
            pageViewTracker.trackEnd(section, navFrom)
            navFrom = forceUpdateNavFrom
        }
    }

    private fun resumeTracking() {
        // Starts tracking only if no start is already open, so repeated shows or resume events do
        // not stack starts.
        if (isBackgrounded.compareAndSet(false, true)) {
            pageViewTracker.trackStart(section, navFrom)
        }
    }

    private fun onShown() {
        // resumed is set before tracking resumes, so app-state events arriving afterward are
        // handled.
        resumed = true
        paginator.setVisible(true)
        resumeTracking()
    }

    private fun onHidden() {
        // onHidden clears the resumed flag, so app-state events are ignored until the section is
        // shown again.
        paginator.setVisible(false)
        resumed = false
        pauseTracking(originalNavFrom)
    }

    private fun openSectionSwitcher() {
        // The cover stories feed gets no switcher; communities get the fast switcher, and other
        // sections get the full switcher view.
        if (section.isCoverStoriesFeed()) return
        getActivity()?.let { activity ->
            if (section.isCommunity) {
                FastSectionSwitcher.show(activity, section, "fast_section_switcher")
            } else {
                SectionSwitcherView(activity, section, parentSection, subsections, onSubsectionSelected).show()
            }
        }
    }

    /**
     * When the scrubber layout is used, this returns the root layout rather than the FlipView;
     * otherwise it is the pager itself.
     */
    fun getFlipView() = contentView

    fun getPager() = pager
}
