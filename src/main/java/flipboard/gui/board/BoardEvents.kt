package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.model.TocSection
import flipboard.service.FeedItemHandler
import flipboard.service.Section

/**
 * What follows board creation and board personalization.
 */
object BoardEvents {
    fun logBoardCreated(type: String, success: Int, navFrom: String?, board: TocSection?) =
        MagazineActions.submitMagazineUsage(type, success, navFrom, board)

    /** The personalize sheet was closed; a changed board gets its feed refreshed. */
    fun onPersonalizeClosed(activity: FlipboardActivity, section: Section, navFrom: String, changed: Boolean) {
        if (changed) {
            FeedItemHandler.refreshSection(section, true, false)
        }
    }
}
