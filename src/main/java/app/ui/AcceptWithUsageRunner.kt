/*
 * Logs a usage event for the item as not accepted, then runs its accept button action. Because the
 * log comes first, it is recorded even if the action fails.
 */
package app.ui

import android.app.Activity
import flipboard.model.UserCommsItem
import flipboard.toolbox.usage.UsageEvent

internal class AcceptWithUsageRunner(private val item: UserCommsItem, private val usageEventBuilder: ((UsageEvent, Boolean) -> UsageEvent)?, private val activity: Activity, private val onAction: ((String?, Int?) -> Unit)?) : () -> Unit {
    override fun invoke() {
        UserCommsManager.logUsageEvent(item, false, usageEventBuilder = usageEventBuilder)
        UserCommsManager.performAction(activity, item.acceptButtonAction, onAction = onAction)
    }
}
