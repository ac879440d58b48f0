/*
 * Runs the item's accept action, then sets the shared accepted flag that usage loggers such as
 * LogUsageRunner read later.
 */
package app.ui

import android.app.Activity
import flipboard.model.UserCommsItem
import java.util.concurrent.atomic.AtomicReference

internal class AcceptActionRunner(private val activity: Activity, private val item: UserCommsItem, private val remoteId: String?, private val onAction: ((String?, Int?) -> Unit)?, private val accepted: AtomicReference<Boolean?>) : () -> Unit {
    override fun invoke() {
        UserCommsManager.performAction(activity, item.acceptButtonAction, remoteId, -1, onAction)
        // Set only after performAction returns, so a throwing action leaves the flag unchanged.
        accepted.set(true)
    }
}
