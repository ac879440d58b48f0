/*
 * Shows the user's profile as a carousel page: a header, a metric bar, and a ViewFlipper that
 * switches between a magazine grid and a storyboard grid. The metric bar first shows counts cached
 * in SharedPreferences. On page entry, fresh counts come from the server through fetchCommentary,
 * getBoards and listPackages, and fetched values are written back to the same preference keys.
 * setContentPage keeps contentPage, the create-magazine button, the selected metric and the
 * flipper's shown child in step. While the layout is attached it listens to two event buses, which
 * reload magazines, rebind the header or remove the sign-in view after login.
 */
package flipboard.gui.board

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import flipboard.activities.AccountLoginActivity
import flipboard.activities.BaseActivity
import flipboard.gui.CarouselPage
import flipboard.gui.MetricBar
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.board.ContentPage.MAGAZINES
import flipboard.gui.board.ContentPage.STORYBOARDS
import flipboard.gui.section.SectionLinkRouter
import flipboard.history.ViewHistoryActivity
import flipboard.model.BoardsResponse
import flipboard.model.ListStoryboardsResponse
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AppPreferences
import flipboard.service.BoardAction
import flipboard.service.BusEvent
import flipboard.service.FavoriteEvent
import flipboard.service.FlipboardManager
import flipboard.service.MagazineRequest
import flipboard.service.RefreshEvent
import flipboard.service.Section
import flipboard.service.TitlesChangedTask
import flipboard.service.User2
import flipboard.service.BusEvent as UserBusEvent
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentFactory
import app.melsarix.GridItem
import app.melsarix.MelsaRixController
import grids.StoryboardGridController
import app.ui.LoginUtil
import app.ui.SocialActions
import util.bindTo
import helpers.getBaseActivity
import login.LoginResult
import onboarding.OnboardingUtil
import onboarding.UserChangedEvent
import app.resources.ColorRes
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import reactive.ObserverAdapter
import toolbox.formatLocalized
import util.observeOnMain
import toolbox.resolveColor
import util.subscribeOnIo
import app.viewhistory.ViewHistoryHelper
import java.util.concurrent.atomic.AtomicReference

/**
 * A CoordinatorLayout that serves as its own CarouselPage view. onShareProfile runs after a
 * successful profile share and defaults to doing nothing.
 */
class ProfileLayout(
    context: Context,
    private val onShareProfile: () -> Unit = {}
) : CoordinatorLayout(context), CarouselPage {

    private val profileHeaderView by bindView<ProfileHeaderView>(IdRes.profile_header)
    private val headerViewHistoryButton by bindView<View>(IdRes.profile_header_view_history)
    private val headerSettingsButton by bindView<View>(IdRes.profile_header_settings)
    private val headerFindFriendsButton by bindView<View>(IdRes.profile_header_find_friends)
    private val headerShareProfileButton by bindView<View>(IdRes.profile_header_share_profile)
    private val metricBar by bindView<MetricBar>(IdRes.profile_metric_bar)
    private val viewFlipper by bindView<ViewFlipper>(IdRes.profile_view_flipper)
    private val followersCountFormat by bindString(StringRes.followers_count_format)
    private val createMagazineFab by bindView<FloatingActionButton>(IdRes.create_magazine_fab)

    // Starts as MAGAZINES, which is why init has to force setContentPage for the first page.
    private var contentPage = MAGAZINES
    private val prefs: SharedPreferences = AppPreferences.prefs()
    private val melsaRix: MelsaRixController
    private val storyboardGrid: StoryboardGridController
    // Holds the inflated sign-in view while the user still needs to sign in. Non-null means the
    // view is on screen and onUserChanged must still remove it.
    private var inflatedView: View? = null

    // Lets the click lambdas pass the layout itself to handlers that run inside with(self).
    private val self: ProfileLayout
        get() = this

    init {
        // Attaches profile_layout to this layout. Every bound view read below comes from it.
        LayoutInflater.from(context).inflate(LayoutRes.profile_layout, this)

        profileHeaderView.onProfileClickListener = UpdateAccountStarter(context)
        profileHeaderView.onFollowersClickListener = FollowersSheetAction(context)
        profileHeaderView.bindAccount(context)

        headerSettingsButton.setOnClickListener { view -> onSettingsClick(context, view) }
        headerFindFriendsButton.setOnClickListener { view -> onFindFriendsClick(self, view) }
        headerShareProfileButton.setOnClickListener { view -> onShareProfileClick(self, view) }

        // build metric bar
        listOf(
            Metric("articles"),
            Metric("favorite"),
            Metric("magazineCount"),
            Metric("packageCount"),
            Metric("videos")
        ).apply {
            // The predicate accepts every metric. The values below come from the preference cache
            // so the bar shows the last known counts before any network reply. magazineCount is
            // not seeded here; it is set by the grid callback and by loadSmartMagazines.
            metricBar.setMetrics(this) { true }
            metricBar.updateValue("favorite", prefs.getInt("local_like_count", 0))
            metricBar.updateValue("articles", prefs.getInt("local_flip_count", 0))
            metricBar.updateOptionalValue("packageCount", prefs.getInt("local_storyboard_count", 0), true)
            metricBar.updateOptionalValue("videos", prefs.getInt("local_video_count", 0), true)
        }

        val recyclerView = RecyclerView(context)
        melsaRix = MelsaRixController(recyclerView, true, true) {
            // The controller's count is added to the user's board sections. For example, 3 board
            // sections and a callback value of 4 show 7.
            metricBar.updateValue("magazineCount", FlipboardManager.instance.user.boardSections.size + it)
        }.apply {
            setListener(MelsaRixListener())
        }

        // tint create magazine icon
        val iconColor = context.resolveColor(ColorRes.fab_icon_color)
        // SRC_IN replaces the icon's colour with iconColor while keeping the drawable's alpha
        // shape.
        createMagazineFab.drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener { view -> onCreateMagazineClick(context, view) }

        storyboardGrid = StoryboardGridController(context, TocSectionProfileOpener(context))

        // The order of addView sets the child indices. setContentPage shows the child at
        // ContentPage.index, so the recycler must come first and the storyboard grid second.
        viewFlipper.addView(recyclerView)
        viewFlipper.addView(storyboardGrid.getView())
        // Forced because contentPage is already MAGAZINES. Without force the call returns early,
        // and the button visibility, selected metric and shown child would never be set.
        setContentPage(MAGAZINES, true)

        if (LoginUtil.needsSignIn()) {
            // The stub is inflated only when sign-in is needed. The share button stays hidden
            // until onUserChanged removes this view.
            val signInView = findViewById<ViewStub>(IdRes.profile_sign_in_stub).inflate()
            signInView.findViewById<View>(IdRes.profile_sign_in_button).setOnClickListener {
                onSignInClick(self, it)
            }
            inflatedView = signInView
            headerShareProfileButton.visibility = View.GONE
        }

        metricBar.setOnMetricClickListener { metricType ->
            handleMetricClick(context, metricType)
        }

        headerViewHistoryButton.setOnClickListener { view -> onViewHistoryClick(context, view) }
    }

    // Routes metric taps. Guests get no response. For magazineCount and packageCount,
    // setContentPage returns false when that page is already shown, so a first tap switches pages
    // and a second tap on the same metric refreshes that grid.
    private fun handleMetricClick(context: Context, metricType: String) {
        val user = FlipboardManager.instance.user

        if (user.isGuest()) {
            return
        }

        when (metricType) {
            "magazineCount" -> if (!setContentPage(MAGAZINES)) {
                melsaRix.refresh()
            }
            "packageCount" -> if (!setContentPage(STORYBOARDS)) {
                storyboardGrid.refresh()
            }
            "favorite" -> {
                UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
                // Favorites open only when the user has a uid; otherwise nothing happens.
                user.uid?.let { userId ->
                    IntentFactory.openFavorites(getBaseActivity(), userId, "profile")
                }
            }
            "articles" -> {
                UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
                // Opens the user's flipboard account as a section, and only when that account
                // exists.
                user.getAccount("flipboard")?.run {
                    val section = Section(this)
                    SectionLinkRouter.createFromSection(section).open(context, "profile")
                }
            }
            "videos" -> {
                user.uid?.let { userId ->
                    val targetUrl = "flipboard/list%2Fvideos%2F$userId"
                    SectionLinkRouter.createFromRemoteId(targetUrl).open(getBaseActivity(), "profile")
                }
            }
        }
    }

    /**
     * Loads a few common stats.
     */
    private fun loadProfileMetrics() {
        val user = FlipboardManager.instance.user
        val metricsId = "flipboard-_posts_:m:${user.uid}-0"

        // A null or empty metrics list is ignored, so the cached values stay on screen. post
        // queues the update on the view's UI thread.
        FlipboardManager.instance.fetchCommentary(listOf(metricsId)) { result ->
            result.profileMetrics
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { profileMetrics ->
                        post {
                            applyProfileMetrics(profileMetrics)
                        }
                    }
        }

        // How many magazines the user has.
        loadSmartMagazines(null)

        // How many storyboards the user has.
        loadStoryboards()
    }

    // follow and magazineCount are skipped because the magazine total comes from
    // loadSmartMagazines. Each other known type is cached under the key init reads, except
    // follower, which goes to the header text instead of the bar.
    private fun applyProfileMetrics(profileMetrics: List<Metric>) {
        profileMetrics
                .filterNot { it.type == "follow" || it.type == "magazineCount" }
                .forEach { metric ->
                    when (metric.type) {
                        "favorite" -> {
                            prefs.edit().putInt("local_like_count", metric.getRaw()).apply()
                            metricBar.updateMetric(metric)
                        }
                        "follower" -> {
                            val followersHeaderText = followersCountFormat.formatLocalized(metric.getValue())
                            profileHeaderView.setFollowersCount(followersHeaderText)
                        }
                        "articles" -> {
                            prefs.edit().putInt("local_flip_count", metric.getRaw()).apply()
                            metricBar.updateMetric(metric)
                        }
                        "packageCount" -> {
                            prefs.edit().putInt("local_storyboard_count", metric.getRaw()).apply()
                            metricBar.updateOptionalMetric(metric, true)
                        }
                        "videos" -> {
                            prefs.edit().putInt("local_video_count", metric.getRaw()).apply()
                            metricBar.updateOptionalMetric(metric, true)
                        }
                    }
                }
    }

    /**
     * Changes ContentPages.
     */
    private fun setContentPage(newPage: ContentPage, force: Boolean = false): Boolean {
        // Returns false only when not forced and already on newPage. Callers treat false as
        // "refresh instead".
        if (!force && contentPage == newPage) {
            // Already on the page
            return false
        }

        // Logs a usage event only on a real page change, so forcing the same page does not log.
        if (contentPage != newPage) {
            UsageEvent.create(newPage.usageType, UsageEvent.EventCategory.profile).submit()
        }

        contentPage = newPage

        // The FAB should only be visible if we're
        // on magazines page and the user is not guest.
        createMagazineFab.visibility = if (newPage == MAGAZINES && !FlipboardManager.instance.user.isGuest()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        metricBar.setSelectedMetric(newPage.metricType)
        viewFlipper.displayedChild = newPage.index

        return true
    }

    /**
     * Loads the user's magazines together with the smart magazines.
     */
    private fun loadSmartMagazines(remoteId: String?) {
        val user = FlipboardManager.instance.user

        if (user.isGuest()) {
            return
        }

        val userSections = user.magazines
        val magazines = user.contributorMagazines

        // Starts as an empty list so doFinally has a value even if getBoards fails or emits
        // nothing. filterSmartMagazines never returns null, so the later !! holds.
        val moreSections = AtomicReference<List<TocSection>?>(listOf())

        FlipboardManager.instance.flapClient
                .client.getBoards()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { response ->
                    moreSections.set(filterSmartMagazines(response))
                }
                .doFinally {
                    // doFinally runs after completion or error, so the grid and count are always
                    // updated with whatever was collected.
                    val smartMagazines = moreSections.get()!!
                    melsaRix.setData(userSections, magazines, smartMagazines)
                    (remoteId)?.let { melsaRix.scrollToRemoteId(it) }
                    // The total of all three lists: for example 2 owned, 1 contributed and 3 smart
                    // magazines show 6.
                    metricBar.updateValue("magazineCount", userSections.size + magazines.size + smartMagazines.size)
                }
                .subscribe(ObserverAdapter())
    }

    // Keeps only sections that have both a non-empty boardId and a non-empty remoteid.
    private fun filterSmartMagazines(response: BoardsResponse): List<TocSection> {
        return response.results
                .filterNot { section ->
                    when {
                        section.boardId.isNullOrEmpty() -> true
                        section.remoteid.isEmpty() -> true
                        else -> false
                    }
                }
    }

    /**
     * Loads all our storyboards.
     */
    private fun loadStoryboards() {
        val user = FlipboardManager.instance.user

        if (user.isGuest()) {
            return
        }

        FlipboardManager.instance.flapClient
                .client
                .listPackages()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { response -> applyStoryboards(response) }
                .subscribe(ObserverAdapter())
    }

    private fun applyStoryboards(response: ListStoryboardsResponse?) {
        // A null response or a null package list gives an empty grid. Packages whose toTocSection
        // returns null are dropped.
        val storyboardSections = response?.packages?.mapNotNull { it.toTocSection() } ?: emptyList()
        storyboardGrid.setStoryboards(storyboardSections)
    }

    /**
     * Refresh the current Profile view
     */
    fun refreshCurrentContent() {
        // Refreshes only the grid behind the current page; any other page value does nothing.
        when (contentPage) {
            MAGAZINES -> melsaRix.refresh()
            STORYBOARDS -> storyboardGrid.refresh()
            else -> {
            }
        }
    }

    override val view: ProfileLayout
        get() = self

    // Null arguments fall back to "profile" for both the list key and the nav_from value.
    override fun bind(sectionId: String?, navFrom: String?) = onPageEntered(sectionId ?: "profile", navFrom ?: "profile")

    override fun onPageEntered(listKey: String, previousListKey: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
        event.set(UsageEvent.CommonEventData.nav_from, previousListKey)
        event.submit()

        // Each page entry reloads all metrics, magazines and storyboards from the network.
        loadProfileMetrics()
        ViewHistoryHelper.showEduTooltip(headerViewHistoryButton)
    }

    override fun onPageExited() {
        // nothing
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Both subscriptions are made on every attach and observe on the main thread, so their
        // handlers can touch views directly.
        OnboardingUtil.userChangedBus
                .events()
                .observeOnMain()
                .doOnNext { onUserChanged(it) }
                .bindTo(this)
                .subscribe()

        // Only events that are UserBusEvent instances reach onEvent; all others are dropped.
        User2.eventBus
                .events()
                .observeOnMain()
                .doOnNext { (it as? UserBusEvent)?.let { event -> onEvent(event) } }
                .bindTo(this)
                .subscribe()
    }

    // Rebinds the header on every user change. The sign-in view is removed only once, when sign-in
    // is no longer needed and the view still exists, and the magazine page is then forced so the
    // button visibility is recomputed.
    private fun onUserChanged(event: UserChangedEvent) {
        profileHeaderView.bindAccount(context)
        if (!LoginUtil.needsSignIn() && inflatedView != null) {
            val parent = inflatedView?.parent
            (parent as ViewGroup).removeView(inflatedView)
            setContentPage(MAGAZINES, true)
            inflatedView = null
            headerShareProfileButton.visibility = View.VISIBLE
        }
    }

    private fun onEvent(event: UserBusEvent) {
        // Branches are tried in order, so the last BusEvent branch takes every event not matched
        // above and reloads magazines with no scroll target. Board and magazine events pass their
        // remote id so the grid scrolls to it.
        when (event) {
            is BoardAction -> loadSmartMagazines((event as BoardAction).boardRemoteId)
            is MagazineRequest -> loadSmartMagazines((event as MagazineRequest).magazineRemoteId)
            is TitlesChangedTask -> metricBar.updateValue("follow", FlipboardManager.instance.user.followedSections.size - 1)
            is RefreshEvent -> profileHeaderView.bindAccount(context)
            is FavoriteEvent -> {
                // Re-reads the cached counts only; no network request is made.
                metricBar.updateValue("favorite", prefs.getInt("local_like_count", 0))
                metricBar.updateValue("articles", prefs.getInt("local_flip_count", 0))
            }
            is BusEvent -> loadSmartMagazines(null)
        }
    }

    private fun onSettingsClick(context: Context, view: View) = FLPreferenceActivity.launch(context)

    // The with block makes the layout the receiver, so getBaseActivity is resolved from it.
    private fun onFindFriendsClick(self: ProfileLayout, view: View) = with(self) {
        val user = FlipboardManager.instance.user
        IntentFactory.openFindFriends(getBaseActivity(), user.uid, "profile")
    }

    private fun onShareProfileClick(self: ProfileLayout, view: View) = with(self) {
        // Shares and then calls onShareProfile only when a flipboard account exists; otherwise the
        // tap does nothing.
        FlipboardManager.instance.user.getAccount("flipboard")?.run {
            val section = Section(this)
            SocialActions.shareSection(getBaseActivity(), section, "profile")
            onShareProfile()
        }
    }

    // Handles taps on grid items: magazines open by remote id, boards open through the section
    // router, and headers are ignored.
    private inner class MelsaRixListener : MelsaRixController.OnItemActionListener {
        override fun onActionRequested(melsaRixItem: GridItem) {
            when (melsaRixItem) {
                is GridItem.MagazineItem -> IntentFactory.openMagazine(getBaseActivity(), melsaRixItem.magazine.remoteid, "profile")
                is GridItem.BoardItem -> SectionLinkRouter.fromTocSection(melsaRixItem.boardInfo).open(context, "profile")
                is GridItem.HeaderItem -> {}
            }
        }
    }

    private fun onCreateMagazineClick(context: Context, view: View) {
        // Requires the layout's context to be a BaseActivity, since the cast throws otherwise.
        MagazineActions.showCreateMagazineMenu(context as BaseActivity, false, "profile")
    }

    private fun onSignInClick(self: ProfileLayout, view: View) = with(self) {
        // The result callback runs only on login completion. On success it forces the magazine
        // page and reloads every metric for the new account.
        AccountLoginActivity.startLogin(
            getBaseActivity(),
            "profile",
            startWithSignUp = false,
            skipAnimation = false,
            requestCode = 1234
        ) { result: LoginResult ->
            if (result.isSuccess) {
                setContentPage(MAGAZINES, true)
                loadProfileMetrics()
            }
        }
    }

    private fun onViewHistoryClick(context: Context, view: View) {
        // Opens view history and logs the tap with the same "profile_icon_button" source as the
        // navigation.
        ViewHistoryActivity.start(context, "profile_icon_button")
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.nav_from, "profile_icon_button")
        event.submit()
    }
}
