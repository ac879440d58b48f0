package flipboard.activities

import android.os.Bundle
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A screen that keeps its state in an [ActivityViewModel] and shows a section's items.
 */
abstract class BaseActivity : FlipboardActivity() {

    /** Whether this screen was opened from inside the app rather than from outside (a link, a notification). */
    var launchedByFlipboard = false

    /** Whether the screen was opened by the Seneca (Samsung) integration. */
    var openedFromSeneca = false

    /** True when the screen finishes during creation, before its state was set up. */
    var finishing = false
        protected set

    open val viewModel: ActivityViewModel by lazy { createViewModel() }

    /** The section this screen shows, if any. */
    open val section: Section? get() = null

    /** The items currently shown. */
    open val feedItems: List<FeedItem>? get() = null

    open fun createViewModel(): ActivityViewModel = ActivityViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        launchedByFlipboard = intent.getBooleanExtra("launched_by_flipboard_activity", launchedByFlipboard)
        openedFromSeneca = intent.getBooleanExtra("opened_from_seneca", false)
        super.onCreate(savedInstanceState)
    }
}
