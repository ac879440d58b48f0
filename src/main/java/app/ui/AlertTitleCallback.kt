/*
 * Given a title, shows the favorites-full alert on the activity and records on the shared usage
 * event that this alert was displayed.
 */
package app.ui

import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.MethodEventData

internal class AlertTitleCallback(
        private val activity: FlipboardActivity,
        private val event: UsageEvent,
        ) : (String) -> Unit {
    override fun invoke(title: String) {
        CardPresenter.showFavoritesFullAlertFromPrompt(activity, title)
        // The event is not submitted here.
        event.set(CommonEventData.method, MethodEventData.displayed_favorites_full_alert)
    }
}
