/*
 * Hosts the home screen. It either sends the user on to the first-launch or briefing flow and
 * finishes, or builds a HomeViewModel and two presenters and hands them section queries, back
 * presses, activity results and saved state. Launch intents from the companion encode an Action as
 * extras. onCreate copies those extras into the view model only once, and onNewIntent passes later
 * ones to the bottom-nav presenter. On each resume at most one pending prompt is shown. A
 * performance trace is started in onCreate and held statically until stopTraceWith ends it.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import com.flipboard.branch.BranchRepository
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.ActivityViewModel
import flipboard.gui.BottomNavUiPresenter
import flipboard.gui.HomeCarouselPresenter
import flipboard.gui.section.PageViewTracker
import flipboard.gui.section.SectionLinkRouter
import flipboard.service.FlipboardManager
import flipboard.service.PrivacyToggler
import flipboard.service.Section
import flipboard.service.getGlobalPrefs
import flipboard.util.IntentFactory
import app.settings.NavigationHelper
import app.ui.FirstLaunchDialogs
import app.ui.FlipboardLauncher
import app.ui.LaunchUrls
import app.ui.LocationPrompts
import app.ui.Logger
import app.ui.SectionState
import app.ui.UserCommStore
import app.ui.UserCommsManager
import util.bindToActivity
import app.usage.UsageTracker2
import app.viewhistory.ViewHistoryHelper
import events.EditionChangedEvent
import experiments.SearchTopicsGate
import deeplink.BranchDeepLink
import sectionfilter.SectionFilter
import util.ViewUtils
import analytics.AnalyticsTracker
import perf.PerfTracer

class HomeCarouselActivity : FlipboardBaseActivity() {
    /**
     * Created on first access through ViewModelProvider, so a recreated activity gets the same
     * instance and its initializeOnce block is skipped.
     */
    private val homeViewModel: HomeViewModel by lazy { ViewModelProvider(this).get(HomeViewModel::class.java) }
    private lateinit var homeCarouselPresenter: HomeCarouselPresenter
    private lateinit var bottomNavUiPresenter: BottomNavUiPresenter
    /**
     * Set in onCreate and cleared in onPause, so the startup-only prompts in showPendingPrompts
     * are considered on the first resume only.
     */
    private var fromFirstLaunch: Boolean = false
    private var fromStartup: Boolean = false

    /**
     * Turned into intent extras by createIntentWithAction. CoverStoriesTarget is a SectionTarget
     * with a fixed id, so it travels as a "section" target.
     */
    sealed class Action {
        open class SectionTarget(val sectionId: String) : Action()
        class CoverStoriesTarget : SectionTarget("auth/flipboard/coverstories")

        class CreateBoardTarget : Action()
        class ContentGuideTarget(val contentGuideGroupId: String? = null) : Action()
        class ThirdPageTarget : Action()
        class FourthPageTarget : Action()
        class PageTarget : Action()
    }

    override fun getViewModel() = homeViewModel

    /**
     * The carousel presenter sees the result first, then the location prompt checks whether this
     * request was its own resolution.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        LocationPrompts.handleResolutionResult(this, requestCode, resultCode, "app_launch")
    }

    override fun getFeedItems() = bottomNavUiPresenter.feedItems

    override fun getCurrentSectionId() = bottomNavUiPresenter.currentSectionId

    override fun getCurrentSection() = bottomNavUiPresenter.currentSection

    /**
     * Return true if the back press was handled, false to let other handlers try.
     */
    private fun handleBackPress(activity: HomeCarouselActivity): Boolean {
        // In-app navigation history is unwound before the bottom-nav presenter gets a chance. Its
        // boolean decides whether other back handlers run.
        return if (activity.navigator.canGoBack()) {
            activity.navigator.goBack()
            true
        } else {
            activity.bottomNavUiPresenter.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Started before super.onCreate so the measured time covers the whole setup. It is kept in
        // the companion, so a later stopTraceWith call can end it.
        homeContentTrace = PerfTracer.startTrace("Time to home feed content")

        super.onCreate(savedInstanceState)
        hasNavigationDrawer = true

        val navFrom: String = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        fromFirstLaunch = intent.getBooleanExtra("from_first_launch", false)
        // A user counts as new only when the intent also came from first launch.
        val newUser = fromFirstLaunch && intent.getBooleanExtra("new_user", false)
        Logger.current().info("Is from first launch: " + fromFirstLaunch + " - Is new user: " + newUser)
        fromStartup = navFrom == "startup"
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) LaunchUrls.openWhenLengthened(this)

        // Redirects before any presenter is built and then returns. That is why onDestroy and
        // onNewIntent check whether bottomNavUiPresenter is initialized.
        if (FlipboardManager.instance.shouldShowFirstLaunch()) {
            if (FlipboardManager.instance.isBriefingPlus()) {
                FlipboardLauncher.openBriefing(this, navFrom, "briefing_plus_unknown")
            } else {
                getGlobalPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                // The original extras are copied onto the first-launch intent so the next screen
                // receives the same launch data.
                val intentFirstLaunch = IntentFactory.createFirstLaunchIntent(this, navFrom).apply {
                    putExtras(intent)
                }
                startActivity(intentFirstLaunch)
            }
            finish()
            return
        }

        setHasHomeTabs(true)

        // Runs only for the first activity instance bound to this view model. This stops a
        // rotation from reapplying the launch target.
        homeViewModel.initializeOnce {
            targetPageIndex = ViewUtils.getIntExtra(intent, "extra_target_page_index", 0)
            carouselTarget = ViewUtils.getStringExtra(intent, "extra_home_carousel_target")
            carouselTargetSectionId = ViewUtils.getStringExtra(intent, "extra_home_carousel_target_section_id")
        }
        // Gets savedInstanceState so it can restore what its own onSaveInstanceState wrote.
        homeCarouselPresenter = HomeCarouselPresenter(this, homeViewModel, savedInstanceState)
        val contentGuideGroupId = intent.getStringExtra("extra_content_guide_target_group_id")
        bottomNavUiPresenter = BottomNavUiPresenter(
            this@HomeCarouselActivity,
            homeViewModel,
            homeCarouselPresenter,
            contentGuideGroupId,
            navFrom
        )
        // The content view comes from the bottom-nav presenter, so that presenter must exist
        // before this call.
        setContentView(bottomNavUiPresenter.contentView)
        hasActionBar = false

        addBackPressHandler { handleBackPress(this@HomeCarouselActivity) }

        // Widget launches are tracked against the cover stories section.
        if (ViewUtils.getStringExtra(intent, "launch_from") == "widget") {
            UsageTracker2.trackLaunch(intent, "auth/flipboard/coverstories", null, null)
        }

        val user = FlipboardManager.instance.user
        // An expiry time that has already passed is cleared from the user.
        if (user.hasExpiredAt(System.currentTimeMillis())) {
            user.setExpiresAt(null)
        }

        AnalyticsTracker.setSource(this, "home_carousel")
        FirstLaunchDialogs.showFirstLaunchDialogs(this)

        // Stored Branch properties are routed only for users who are not new; new users skip this
        // step.
        if (!newUser) {
            homeViewModel.getBranchDeepLink(this)?.let { data ->
                SectionLinkRouter.fromUri(data.uri).open(this, "branch_deep_link")
            }
        }
    }

    /**
     * Checks prompts in a fixed order and stops at the first one that shows. The consent prompt is
     * checked on every resume. The others are checked only on a resume that came from startup and
     * not from first launch.
     */
    private fun showPendingPrompts(activity: HomeCarouselActivity) {
        // Show the GDPR consent prompt if necessary
        if (NavigationHelper.maybeShowConsentPrompt(activity)) {
            val logger = Logger.current()
            if (logger.isEnabled) {
                Log.d(
                    if (logger == Logger.MAIN) Logger.tag else "${Logger.tag}: ${logger.name}",
                    "attempting to show GDPR consent prompt",
                )
            }
        } else if (!activity.fromFirstLaunch && activity.fromStartup) {
            // Only run one prompt during app entry.
            if (activity.showSearchTopicsHint()) {
                val logger = Logger.current()
                if (logger.isEnabled) {
                    Log.d(
                        if (logger == Logger.MAIN) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "Showing search more topics hint",
                    )
                }
            } else if (LocationPrompts.showLocationPromptIfNeeded(activity, "app_launch")) {
                val logger = Logger.current()
                if (logger.isEnabled) {
                    Log.d(
                        if (logger == Logger.MAIN) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "showing local topics prompt",
                    )
                }
            } else if (!UserCommStore.hasSeen("personalize_for_you")) {
                // Recording it as shown means the next qualifying resume moves on to the later
                // branches.
                UserCommsManager.recordShown("personalize_for_you")
            } else if (activity.bottomNavUiPresenter.showEduIfPossible(
                    ViewHistoryHelper::tryShowViewHistoryEduOnHome
                )
            ) {
                val logger = Logger.current()
                if (logger.isEnabled) {
                    Log.d(
                        if (logger == Logger.MAIN) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "Showing view history EDU",
                    )
                }
            } else {
                // Passes true for the second argument. The log message below describes this as
                // forcing use of the consent library.
                val shown = NavigationHelper.maybeShowConsentLibraryPrompt(activity, true)
                if (shown) {
                    val logger = Logger.current()
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger == Logger.MAIN) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "attempting to show GDPR consent prompt, forcing a use of the consent library",
                        )
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the follow tab tip id and anchors that user comm to the bottom-nav follow tab
     * view.
     */
    private fun handleFollowTabTip(activity: HomeCarouselActivity, id: String?) {
        if ("follow_tab_tip_id" == id) {
            UserCommsManager.showUserCommById(
                activity,
                "follow_tab_tip_id",
                activity.bottomNavUiPresenter.followTabView,
            )
        }
    }

    /**
     * Shows the search tooltip only when the gate is enabled and the tooltip has not been seen. It
     * returns true so showPendingPrompts stops after it.
     */
    private fun showSearchTopicsHint() = if (SearchTopicsGate.isEnabled() &&
        !UserCommStore.hasSeen("search_more_topics_tooltip")
    ) {
        homeCarouselPresenter.updateSearchTooltip()
        true
    } else {
        false
    }

    override fun onDestroy() {
        // Stays uninitialized when onCreate redirected to first launch and returned early.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.onDestroy()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A missing page index becomes 0, the same default createIntentWithAction writes when no
        // page action is given.
        val targetPageIndex = ViewUtils.getIntExtra(intent, "extra_target_page_index", 0)
        val contentGuideTargetGroupId = ViewUtils.getStringExtra(intent, "extra_content_guide_target_group_id")
        val navFrom = ViewUtils.getStringExtra(intent, "flipboard_nav_from")
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.handleNewIntent(targetPageIndex, contentGuideTargetGroupId, navFrom)
        }
    }

    override fun onPause() {
        // Cleared so that returning from another screen does not re-run the startup prompt chain.
        fromFirstLaunch = false
        fromStartup = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        PrivacyToggler.checkPrivacyState(this)
        // Posted to run after the current resume pass has finished, not inside it.
        mainHandler.post {
            showPendingPrompts(this)
        }
        // Bound to the activity's lifecycle. Each emitted value is passed to handleFollowTabTip.
        UserCommsManager.getUpdates().events()
            .bindToActivity(this)
            .doOnNext { forContext ->
                handleFollowTabTip(this@HomeCarouselActivity, forContext)
            }
            .subscribe(EditionChangedEvent())
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Runs here so the pending action finds the fragments already resumed.
        homeCarouselPresenter.runPendingAction()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    /**
     * Holds the home carousel's section filter and sort state, per-section flags, strings and page
     * trackers, and the launch target taken from the first intent.
     */
    class HomeViewModel(private val branchRepository: BranchRepository) : ActivityViewModel(), SectionState, SectionFilter.State {

        override var isEnabled: Boolean = false
        override var isDismissed: Boolean = false
        override var filter: SectionFilter.Filter = SectionFilter.Filter.ALL
        override var query: CharSequence = ""
        override var sortMode: SectionFilter.SortMode = SectionFilter.SortMode.USER_DEFINED
        override val sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
        override val sectionStrings: MutableMap<Section, String> = mutableMapOf()
        override val name: String = "home_carousel"
        override val sectionStates = mutableMapOf<Section, PageViewTracker>()
        var targetPageIndex = 0
        var carouselTarget: String? = null
        var carouselTargetSectionId: String? = null
        /**
         * Guards initializeOnce; it is never reset.
         */
        private var initialized = false

        fun getBranchDeepLink(context: Context): BranchDeepLink? {
            // Returns whatever the repository has stored, or null when there is nothing.
            return branchRepository.getStoredBranchProperties(context)
        }

        /**
         * The block runs with the view model as receiver, and only on the first call.
         */
        fun initializeOnce(block: HomeViewModel.() -> Unit) {
            if (!initialized) {
                initialized = true
                block()
            }
        }
    }

    companion object {
        /**
         * Shared by all instances. It is set in onCreate and cleared by stopTraceWith.
         */
        private var homeContentTrace: Trace? = null

        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            return createIntentWithAction(context, navFrom, null)
        }

        @JvmStatic
        fun createIntentWithAction(context: Context, navFrom: String, action: Action? = null): Intent {
            return Intent(context, HomeCarouselActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
                // Clears the existing task, so the home screen starts a fresh task stack.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // Example: SectionTarget("x") writes target "section" plus section id "x".
                // CreateBoardTarget writes "create_board". Any other action, or null, writes a
                // null target.
                putExtra(
                    "extra_home_carousel_target",
                    when (action) {
                        is Action.CreateBoardTarget -> "create_board"
                        is Action.SectionTarget -> {
                            putExtra("extra_home_carousel_target_section_id", action.sectionId)
                            "section"
                        }
                        else -> null
                    },
                )
                // Example: ContentGuideTarget("g") writes page index 2 plus group id "g".
                // PageTarget, ThirdPageTarget and FourthPageTarget write 1, 3 and 4. Every other
                // action writes 0.
                putExtra(
                    "extra_target_page_index",
                    when (action) {
                        is Action.PageTarget -> 1
                        is Action.ThirdPageTarget -> 3
                        is Action.FourthPageTarget -> 4
                        is Action.ContentGuideTarget -> {
                            putExtra("extra_content_guide_target_group_id", action.contentGuideGroupId)
                            2
                        }
                        else -> 0
                    },
                )
            }
        }

        // We need to ensure a trace isn't inadvertently stopped more than once, so synchronize
        @Synchronized
        fun stopTraceWith(callback: Trace.() -> Unit) {
            // The callback runs on the trace before it is stopped. Setting the field to null
            // afterwards turns any later call into a no-op.
            homeContentTrace?.run {
                callback()
                stop()
            }
            homeContentTrace = null
        }

        /** The first cover stories page is shown: the home content trace ends there. */
        fun seenContentInCoverStories(callback: Trace.() -> Unit) = stopTraceWith(callback)
    }
}
