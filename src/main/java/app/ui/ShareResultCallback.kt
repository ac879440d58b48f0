/*
 * Handles the server reply to sharing an item to a remote service. Success logs, submits a share
 * usage event for the magazine section and, when the service gives a past-tense alert title, shows
 * it and marks the item shared on the UI thread. Failure logs a warning and shows an error toast
 * with the service's share-failed message.
 */
package app.ui

import android.util.Log
import flipboard.activities.FlipboardActivity
import flipboard.gui.ServiceMessages
import flipboard.gui.ToastUtil
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.usage.UsageTracker2

class ShareResultCallback(
    private val feedItem: FeedItem,
    private val magazineSection: Section,
    private val remoteSection: ConfigService,
    private val usageNav: String,
    private val activity: FlipboardActivity
) : FlapService.ResponseCallback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        val log = SocialActions.logger
        if (log.isEnabled) {
            Log.i(
                if (log === AppLogger.main) AppLogger.tag else "${AppLogger.tag}: ${log.name}",
                "successfully shared ${feedItem.id}"
            )
        }
        // Sections are counted under the section category, and everything else under item.
        val category = if (feedItem.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item
        val event = UsageTracker2.create(
            category, UsageEvent.EventAction.share, magazineSection, feedItem, null
        )
        if (feedItem.isSection) {
            // For a shared section, the method field holds the section's remote id, which may be
            // null.
            event.set(UsageEvent.CommonEventData.method, feedItem.section?.remoteid)
        }
        event.set(UsageEvent.CommonEventData.nav_from, usageNav)
        event.submit(true)

        val pastTenseShareAlertTitle = remoteSection.pastTenseShareAlertTitle()
        // Without a title no success message appears and setShared is never called, so the item
        // stays unmarked.
        if (pastTenseShareAlertTitle != null) {
            FlipboardManager.instance.runOnUiThread {
                activity.messenger.showSuccess(pastTenseShareAlertTitle)
                feedItem.setShared()
            }
        }
    }

    override fun onFailure(message: String) {
        val log = SocialActions.logger
        if (log.isEnabled) {
            Log.w(
                if (log === AppLogger.main) AppLogger.tag else "${AppLogger.tag}: ${log.name}",
                "failed to share ${feedItem.id}: $message"
            )
        }
        // The toast is shown on the calling thread, while the success path posts its UI work to
        // the UI thread.
        ToastUtil.showError(activity, ServiceMessages.shareFailedMessage(activity, remoteSection))
    }
}
