/*
 * Hosts the tablet table-of-contents screen, whose view and navigation come from a TocPresenter
 * backed by the same TocViewModel this activity supplies. An optional action name in the launch
 * intent is parsed into Action and routed to the presenter in onCreate. A later intent asking for
 * explore is only recorded, and is carried out in onResumeFragments. Presenter state round-trips
 * through the instance-state bundle under one key.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import app.ui.LaunchUrls
import flipboard.activities.ActivityViewModel
import flipboard.activities.BaseActivity
import flipboard.service.FlipboardManager
import flipboard.service.PrivacyToggler
import sections.SectionList.FilterType
import sections.SectionList.SourceType
import sections.SectionList.TocView
import toc.TocPresenter
import util.ViewUtils

class TabletTocActivity : BaseActivity() {
    /**
     * Lazy so the view model is fetched once the activity exists; createViewModel and presenter
     * share this same instance.
     */
    private val lazyViewModel: TocViewModel by lazy { ViewModelProvider(this).get(TocViewModel::class.java) }

    override fun createViewModel(): TocViewModel = lazyViewModel

    enum class Action {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_EXPLORE,
        OPEN_NOTIFICATIONS
    }

    val presenter by lazy { TocPresenter(this, lazyViewModel) }
    private var openExploreOnResume = false
    private var targetGroupId: String? = null

    override val screenName: String get() = "tablet_toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        isBottomSheetEnabled = true
        super.onCreate(savedInstanceState)
        launchedByFlipboard = true
        interceptEnabled = false
        setContentView(presenter.view)
        setFlipView(presenter.view)
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) LaunchUrls.openWhenLengthened(this)
        intent.run {
            // Absent or unknown action names parse to null and fall into the empty else branch, so
            // the screen opens with no extra navigation.
            when (ViewUtils.getStringExtra(intent, "extra_action_name")?.parseAction()) {
                Action.OPEN_PROFILE -> presenter.openProfile()
                Action.OPEN_TILES_PAGE -> presenter.openTilesPage()
                Action.OPEN_EXPLORE -> presenter.openExplore(getStringExtra("extra_content_guide_target_group_id"))
                Action.OPEN_NOTIFICATIONS -> presenter.openNotifications()
                else -> {
                }
            }
        }
        // Reset the stored ToC settings once they have gone stale
        FlipboardManager.instance.user.run {
            if (isTocStale(System.currentTimeMillis())) {
                clearTocSetting(null)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the explore action is handled here; navigation is deferred to onResumeFragments,
        // with the target group id kept until then.
        when (ViewUtils.getStringExtra(intent, "extra_action_name")?.parseAction()) {
            Action.OPEN_EXPLORE -> {
                openExploreOnResume = true
                targetGroupId = ViewUtils.getStringExtra(intent, "extra_content_guide_target_group_id")
            }
            else -> {
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException for any name that does not exactly match a constant,
     * e.g. "open_explore" in lower case, which maps to null here.
     */
    private fun String.parseAction(): Action? = try {
        Action.valueOf(this)
    } catch (e: IllegalArgumentException) {
        null
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getParcelable<Parcelable>("presenter_state")?.let {
            presenter.restoreState(it)
        }
    }

    override fun onResume() {
        super.onResume()
        PrivacyToggler.onActivityResumed(this)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Both fields are cleared after use so a later resume does not reopen explore.
        if (openExploreOnResume) {
            presenter.openExplore(targetGroupId)
            openExploreOnResume = false
            targetGroupId = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the same key that onRestoreInstanceState reads; restore is skipped when that
        // entry is absent.
        outState.putParcelable("presenter_state", presenter.saveState())
        super.onSaveInstanceState(outState)
    }

    companion object {
        fun createIntent(context: Context, action: Action? = null): Intent = Intent(
                context,
                TabletTocActivity::class.java
        ).apply {
            // Clears any existing task, so this activity starts as the root of a fresh one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            action?.let { putExtra("extra_action_name", it.name) }
        }
    }

    /**
     * Holds the TocView state the presenter reads; it starts as not loaded, with all filters,
     * user-defined sources and an empty title.
     */
    class TocViewModel : ActivityViewModel(), TocView {
        override var loaded: Boolean = false
        override var filterType: FilterType = FilterType.ALL
        override var sourceType: SourceType = SourceType.USER_DEFINED
        override var title: CharSequence = ""
    }
}
