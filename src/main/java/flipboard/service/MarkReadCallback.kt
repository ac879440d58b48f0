/*
 * Completes one mark-as-read request for a batch of feed items. On success it removes the batch's
 * ids from the manager's pending set and clears the in-progress flag. If ids were added meanwhile,
 * it flushes again for the same section. On failure it logs, clears the flag and leaves the ids
 * pending.
 */
package flipboard.service

import android.util.Log
import app.ui.Logger
import flipboard.model.FeedItem

internal class MarkReadCallback(
    private val items: ArrayList<FeedItem>,
    private val manager: FlipboardManager,
    private val section: Section?,
) : FlapService.ResponseCallback<Map<String, Any?>> {
    override fun onSuccess(response: Map<String, Any?>) {
        for (item in items) {
            manager.getPendingReadItems().remove(item.id)
        }
        manager.getMarkReadInProgress().set(false)
        if (!manager.getPendingReadItems().isEmpty()) {
            manager.flushReadItems(section, null)
        }
    }

    override fun onFailure(msg: String) {
        val log = manager.getLog()
        if (log.isEnabled()) {
            Log.w(if (log == Logger.root) Logger.tag() else "${Logger.tag()}: ${log.name}", "failed to mark ${items.size} items as read")
        }
        manager.getMarkReadInProgress().set(false)
    }
}
