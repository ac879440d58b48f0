/*
 * Snackbar callback that logs the item's usage event once the snackbar is dismissed for any
 * reason, reading acceptance from the shared flag. The superclass runs first, and a null or false
 * flag logs as not accepted.
 */
package app.ui

import com.google.android.material.snackbar.Snackbar
import flipboard.model.UserCommsItem
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicReference

class SnackbarUsageCallback(private val item: UserCommsItem, private val accepted: AtomicReference<Boolean?>, private val usageEventBuilder: ((UsageEvent, Boolean) -> UsageEvent)? ) : Snackbar.Callback() {
    override fun onDismissed(snackbar: Snackbar?, event: Int) {
        super.onDismissed(snackbar, event)
        UserCommsManager.logUsageEvent(item, accepted.get() == true, usageEventBuilder = usageEventBuilder)
    }
}
