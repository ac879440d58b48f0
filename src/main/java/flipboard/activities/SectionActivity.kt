/*
 * Shows one section's feed. onCreate finds the section by the id in the intent, subscribes to
 * section and user events, and either loads at once or starts a refresh and waits for the
 * section's item events to end or fail. dispatchLoad then opens a preselected single-URL item
 * directly or calls bindSectionView, which builds one of two presenter kinds and attaches its
 * view. The lifecycle callbacks pass page enabling, refresh and state saving on to that presenter.
 * pendingResume covers an onResume that arrives before the presenter exists.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import app.settings.NavigationHelper
import util.bindTo
import flipboard.gui.bindView
import flipboard.gui.board.SectionBoardView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.GroupMagazineInvites
import flipboard.gui.section.LessLikeThisOptions
import flipboard.gui.section.SectionViewPresenter
import flipboard.gui.section.openSectionItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionActionE
import flipboard.service.User
import flipboard.service.UserOnlyTask
import flipboard.service.refreshSection
import flipboard.toolbox.usage.UsageEvent
import events.EditionChangedEvent
import io.reactivex.rxjava3.disposables.Disposable
import app.resources.ColorRes
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.ViewResourceIds
import quaravan.QuaraVanView
import util.getColorCompat
import util.observeOnMain

class SectionActivity : SectionInjectableActivity() {

    /**
     * Created lazily; createViewModel returns this same instance, so the base class and this
     * activity share navFrom and preselectedItemOpened.
     */
    private val sectionViewModel: SectionFeedViewModel by lazy { ViewModelProvider(this).get(SectionFeedViewModel::class.java) }

    private val contentView: ViewGroup by bindView(IdRes.section_content)
    private val loadingView: ProgressBar by bindView(IdRes.section_loading)

    /**
     * Assigned in onCreate before super.onCreate; onCreate can return early while finishing, which
     * is why onDetachedFromWindow and onDestroy check isInitialized.
     */
    override lateinit var section: Section
        private set
    /**
     * Stays null until bindSectionView runs, so every use goes through a safe call.
     */
    private var presenter: SectionBoardView? = null

    /**
     * Set when onResume runs before any presenter exists; bindSectionView consumes it and enables
     * pages, and onPause clears it.
     */
    private var pendingResume: Boolean = false
    /**
     * Set in onStop and read once in the next onStart to refresh the presenter.
     */
    private var wasStopped: Boolean = false
    private var mockHomeCarousel: Boolean = false
    /**
     * Holds only the item-event wait from onCreate; bindSectionView disposes it so a later End or
     * Failed event cannot bind a second view.
     */
    private val itemDisposables = mutableListOf<Disposable>()
    /**
     * Subscriptions kept for the whole activity and disposed in onDestroy.
     */
    private val sectionDisposables = mutableListOf<Disposable>()

    /**
     * A remote id with this prefix takes the single-item path in loadSectionOrItem and passes 1
     * instead of 0 as refreshSection's last argument.
     */
    private val isSingleUrl: Boolean
        get() = section.remoteId.startsWith("singleurl")

    /**
     * Removes the spinner, resolves the navigation origin from the intent, and builds either a
     * QuaraVanView or a SectionViewPresenter whose view goes into section_container.
     */
    private fun bindSectionView(section: Section, navFrom: String, savedInstanceState: Bundle?) {

        val loadingView = loadingView
        loadingView.visibility = View.GONE
        // The spinner is removed for good, so this method is meant to run once per activity.
        contentView.removeView(loadingView)
        itemDisposables.forEach { it.dispose() }
        itemDisposables.clear()

        val navFromSectionId = intent.getStringExtra("extra_nav_from_section_id")
        // Null when the extra is absent or the user has no such section; navFromItem is then null
        // as well.
        val navFromSection = navFromSectionId?.let { FlipboardManager.instance.user.findSectionById(navFromSectionId) }
        val navFromItemId = intent.getStringExtra("extra_nav_from_item_id")
        val navFromItem = navFromSection?.findItemForId(navFromItemId)

        val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        val openSocialCard = intent.getBooleanExtra("extra_open_social_card", false)

        // One true flag is enough, e.g. an in-app launch with neither other flag set gives false.
        val showToolbar = openedFromSeneca || launchedFromSamsung || !launchedByFlipboard

        // Null when createIntent was given a null filter.
        val filter = intent.getSerializableExtra("flipboard_filter") as UsageEvent.Filter?
        val presenter: SectionBoardView
        val view: View
        // The QuaraVanView path is taken when that feature is on or when the section still needs a
        // refresh.
        if (FlipboardManager.instance.isQuaraVanEnabled || section.needsRefresh()) {
            if (section.isDarkMode || section.themeOverride != null) {
                // Changes the activity-local night mode only for dark or theme-overridden
                // sections; other sections keep the delegate's current mode.
                delegate.localNightMode = 2
            }

            presenter = QuaraVanView(
                    activity = this,
                    model = sectionViewModel,
                    section = section,
                    navFrom = navFrom,
                    navFromSection = navFromSection,
                    navFromItem = navFromItem,
                    navFromFilter = filter,
                    launchedFromOtherApp = showToolbar,
                    isInHomeCarousel = mockHomeCarousel,
                    openSocialCard = openSocialCard,
                    topOffset = resources.getDimensionPixelSize(ViewResourceIds.viewIdXAlt),
                    enabledpadPageFlipOnFirstPage = true)

            view = presenter.contentView

        } else {
            // The follow button is disabled while the user is not synced.
            val locallyRemoved = !FlipboardManager.instance.user.isSynced
            // The magazine cover is suppressed while the section has not finished loading.
            val loadingPlaceHolder = section.isLoaded.not()
            presenter = SectionViewPresenter(
                    originalNavFrom = navFrom,
                    navFromSection = navFromSection,
                    navFromItem = navFromItem,
                    navFromFilter = filter,
                    enableFlipToRefresh = true,
                    section = section,
                    followButtonEnabled = !locallyRemoved,
                    suppressMagazineCover = loadingPlaceHolder,
                    showToolbar = showToolbar,
                    active = false,
                    inHomeCarousel = mockHomeCarousel,
                    openSocialCard = openSocialCard,
                    launchedFromOtherApp = showToolbar,
                    getActivity = { this }
            )
            // The pager is registered as the flip view before the presenter's view is taken.
            setFlipView(presenter.getPager())
            view = presenter.getFlipView()
        }
        this.presenter = presenter


        findViewById<ViewGroup>(IdRes.section_container).addView(view)
        // Restores the bundle that onSaveInstanceState stored under "section_presenter", or null
        // if nothing was saved.
        presenter.onCreate(savedInstanceState?.getBundle("section_presenter"))
        if (pendingResume) {
            pendingResume = false
            presenter.setPagesEnabled(true)
        }
    }

    /**
     * Null until a presenter has been bound.
     */
    override val feedItems: List<FeedItem>?
        get() = presenter?.getFeedItems()

    override val screenName: String get() = "section"

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate is still called, with null so no state is restored; the section is never
        // assigned on this path.
        if (isFinishing || this.finishing) {
            super.onCreate(null)
            return
        }
        val navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        // Throws if the id extra is missing or the user has no section with that id.
        val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))
        val section = FlipboardManager.instance.user.getSectionById(sectionId)!!
        this.section = section
        // The section is set before super.onCreate so the overridden property is initialized when
        // the base class's onCreate runs.
        super.onCreate(savedInstanceState)
        mockHomeCarousel = intent.getBooleanExtra("mock_home_carousel", false) && FlipboardManager.instance.canMockHomeCarousel
        sectionViewModel.navFrom = navFrom

        isBottomSheetEnabled = true
        setContentView(LayoutRes.section_activity)

        loadingView.indeterminateDrawable.setColorFilter(getColorCompat(ColorRes.loading_tint), PorterDuff.Mode.SRC_IN)

        sectionDisposables.add(LessLikeThisOptions.observeItemActions(this, contentView))

        // Only InviteAccepted changes are acted on; other change types pass through unhandled.
        sectionDisposables.add(section.sectionChangedObservable.observeOnMain().doOnNext {
            when (it) {
                is Section.SectionChange.InviteAccepted -> {
                    GroupMagazineInvites.handleInvite(this, section, it.invite)
                }
            }
        }.bindTo(this).subscribeWith(EditionChangedEvent()))

        // A section with a feed type or already loaded binds now; otherwise the view waits for the
        // refresh below.
        if (section.feedType != null || section.isLoaded) {
            dispatchLoad(savedInstanceState)
        } else {
            // Failed also triggers binding, so a failed refresh still leads to a view instead of
            // an endless spinner.
            itemDisposables.add(section.itemEventBus.events().observeOnMain().doOnNext { event ->
                if (event is Section.ItemsEvent.End || event is Section.ItemsEvent.Failed) {
                    dispatchLoad(savedInstanceState)
                }
            }.bindTo(this).subscribeWith(EditionChangedEvent()))
            refreshSection(section, false, section.needsRefresh(), if (isSingleUrl) 1 else 0)
        }

        // Because && binds tighter than ||, any UserOnlyTask finishes the activity, while a
        // SectionActionE does so only when it names this section.
        User.eventBus.events().filter {
            it is UserOnlyTask || it is SectionActionE && it.section.remoteId == sectionId
        }.bindTo(this).observeOnMain().doOnNext {
            finish()
        }.subscribe()
    }

    /**
     * The "branch_deep_link" origin adds a dialog first; every origin ends in loadSectionOrItem.
     */
    private fun dispatchLoad(savedInstanceState: Bundle?) {
        when (sectionViewModel.navFrom) {
            "branch_deep_link" -> initBranchDeepLink(savedInstanceState)
            else -> loadSectionOrItem(savedInstanceState)
        }
    }

    private fun initBranchDeepLink(savedInstanceState: Bundle?) {
        sectionViewModel.showBranchDialog(this)
        loadSectionOrItem(savedInstanceState)
    }

    private fun loadSectionOrItem(savedInstanceState: Bundle?) {
        if (isSingleUrl) {
            // Instead of loading the section, use the first item as the item to open
            val item = section.items.firstOrNull()?.toValidItem()
            // preselectedItemOpened lives in the view model, so a recreated activity does not open
            // the item again and binds the section view instead.
            if (item != null && (item.legacyItem as FeedItem).preselected && sectionViewModel.preselectedItemOpened.not()) {
                // Set the reference to prevent re-opening the item
                sectionViewModel.preselectedItemOpened = true
                // Open the item and remove this section activity from the back stack
                openSectionItem(item = item, section = section, itemIndex = 0, activity = this, showSocialCard = true, navigationMethodName = null, navFrom = sectionViewModel.navFrom)
                // Turns off the transition so the section screen is not seen closing behind the
                // opened item.
                overridePendingTransition(0, 0)
                finish()
            } else {
                bindSectionView(section, sectionViewModel.navFrom, savedInstanceState)
            }
        } else {
            bindSectionView(section, sectionViewModel.navFrom, savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved when there is no presenter or its feed is empty.
        presenter?.getSavedState()?.takeIf { presenter?.isEmpty() == false }?.let { outState.putBundle("section_presenter", it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (::section.isInitialized) {
            FlipboardManager.instance.onSectionDetached(section, null)
        }
    }

    /**
     * Subscriptions and ad metrics are released before the presenter is destroyed and the base
     * class is torn down.
     */
    override fun onDestroy() {
        sectionDisposables.forEach {
            it.dispose()
        }
        sectionDisposables.clear()
        if (::section.isInitialized) {
            section.setAdMetrics(null)
        }
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        pendingResume = false
        // Pages stay disabled while paused; onResume enables them again.
        presenter?.setPagesEnabled(false)
    }

    override fun onResume() {
        super.onResume()
        if (presenter == null) {
            pendingResume = true
        } else {
            presenter?.setPagesEnabled(true)
        }
        // Posting defers the call until the content view's message queue runs, after the current
        // resume work.
        contentView.post { NavigationHelper.onActivityResumed(this@SectionActivity) }
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        // When requested, other SectionActivity instances are finished after a 300 ms delay, and
        // the extra is then removed so a later onStart does not repeat this.
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            FlipboardManager.instance.postDelayed(300L) {
                forEachInstance(SectionActivity::class.java) {
                    // The identity check keeps the current instance open.
                    if (it !== this) {
                        it.finish()
                    }
                }

                intent.removeExtra("should_finish_other_section_activities")
            }
        }
        // The refresh runs only when returning from a stop, not on the first start.
        if (wasStopped) {
            presenter?.refresh()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    override fun createViewModel(): SectionFeedViewModel = sectionViewModel

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.start(this, null)
        return true
    }

    companion object {

        /**
         * Null ids and filter are stored as null extras, which onCreate and bindSectionView read
         * back as null.
         */
        fun createIntent(
                context: Context,
                sectionId: String,
                navFrom: String,
                navFromSectionId: String?,
                navFromItemId: String?,
                closeOtherSections: Boolean,
                filter: UsageEvent.Filter?): Intent {
            val intent = Intent(context, SectionActivity::class.java)
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("flipboard_filter", filter)
            intent.putExtra("extra_nav_from_section_id", navFromSectionId)
            intent.putExtra("extra_nav_from_item_id", navFromItemId)
            intent.putExtra("should_finish_other_section_activities", closeOtherSections)
            return intent
        }
    }
}
