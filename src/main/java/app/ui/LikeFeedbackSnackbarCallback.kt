/*
 * When the like-feedback snackbar closes for any reason, submits an exit usage event marked as a
 * direct_response snackbar. The event carries the milliseconds since shownAt and an accept target
 * id only when accepted holds true.
 */
package app.ui

import com.google.android.material.snackbar.Snackbar
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicReference

class LikeFeedbackSnackbarCallback(
    private val shownAt: Long,
    private val accepted: AtomicReference<Boolean?>
) : Snackbar.Callback() {

    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        super.onDismissed(transientBottomBar, event)
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
        usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
        usageEvent.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
        // Example: shownAt 1000 and a current time of 4500 give 3500.
        usageEvent.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - shownAt)
        // The shared reference is read at dismissal, so any accept recorded before then counts.
        // Both null and false leave target_id unset.
        if (accepted.get() == true) {
            usageEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.accept)
        }
        usageEvent.submit()
    }
}
