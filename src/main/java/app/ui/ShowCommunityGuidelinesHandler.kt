/*
 * Shows the community guidelines comm with an HTML description built from a string resource and
 * the configured guidelines URL.
 */
package app.ui

import android.text.Html
import app.resources.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem
import flipboard.service.AppConfig
import flipboard.toolbox.usage.UsageEvent

internal class ShowCommunityGuidelinesHandler(private val activity: FlipboardActivity, private val onAction: ((String?, Int?) -> Unit)?) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        val html = Html.fromHtml(activity.getString(StringRes.communityGuidelines, AppConfig.instance.communityGuidelinesURLString))
        // The usage builder sets target_id to null when accepted and to the accept value
        // otherwise, then returns the same event instance.
        UserCommsManager.showUserComm(item, activity, description = html, onAccept = onAction, usageEventBuilder = { usageEvent: UsageEvent, accepted: Boolean ->
            usageEvent.set(UsageEvent.CommonEventData.target_id, if (accepted) null else UsageEvent.CommonEventData.accept)
            usageEvent
        })
    }
}
