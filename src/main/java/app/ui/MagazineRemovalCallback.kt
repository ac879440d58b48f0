/*
 * Handles the server reply to removing an item from a magazine. On success it logs, marks the
 * section for refresh, posts an item_removed message on the UI thread and refreshes the user's
 * magazines. On failure it logs and shows a remove_item_error error through the activity's
 * messenger on the UI thread.
 */
package app.ui

import android.util.Log
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.MagazineActions
import flipboard.model.FeedItem
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import app.resources.StringRes

class MagazineRemovalCallback(
    private val section: Section,
    private val item: FeedItem,
    private val activity: FlipboardActivity
) : FlapService.ResponseCallback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        val log = MagazineActions.log
        if (log.isEnabled) {
            Log.d(
                if (log === AppLogger.main) AppLogger.tag else "${AppLogger.tag}: ${log.name}",
                "item succesfully removed from magazine: $result"
            )
        }
        section.setNeedsRefresh(true)
        // The message is queued to the UI thread, but refreshMagazines runs on the calling thread.
        // So the refresh can start before the message is posted.
        FlipboardManager.instance.postOnUiThread {
            FlipboardManager.instance.user.itemMessages.post(User2.ItemMessageEvent(item, StringRes.item_removed))
        }
        FlipboardManager.instance.user.refreshMagazines(false)
    }

    override fun onFailure(message: String) {
        val log = MagazineActions.log
        if (log.isEnabled) {
            Log.d(
                if (log === AppLogger.main) AppLogger.tag else "${AppLogger.tag}: ${log.name}",
                "failure removing item from magazine: $message"
            )
        }
        // The error is shown on the UI thread, through SocialActions.manager rather than
        // FlipboardManager.instance.
        SocialActions.manager.postOnUiThread {
            activity.messenger.showError(0, activity.resources.getString(StringRes.remove_item_error))
        }
    }
}
