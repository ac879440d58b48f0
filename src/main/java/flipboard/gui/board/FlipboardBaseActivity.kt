package flipboard.gui.board

import flipboard.activities.ActivityViewModel
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Base of the home screens: tells which view model, section and items are current.
 */
abstract class FlipboardBaseActivity : FlipboardActivity() {
    abstract fun getViewModel(): ActivityViewModel
    abstract fun getFeedItems(): List<FeedItem>?
    abstract fun getCurrentSectionId(): String?
    abstract fun getCurrentSection(): Section?
}
