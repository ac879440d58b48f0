/*
 * Records a create_invite_link usage event each time this receiver runs on API 22 or later. When
 * the intent carries the chosen share target, its package name is attached as target_id. On older
 * API levels it does nothing.
 */
package flipboard.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

import flipboard.toolbox.usage.UsageEvent

class InviteBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // The chosen-component extra only exists from API 22, which is why the version check
            // above excludes API 21.
            val chosenComponent: ComponentName? = intent?.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.create_invite_link, UsageEvent.EventCategory.general)
            if (chosenComponent != null) {
                usageEvent.set(UsageEvent.CommonEventData.target_id, chosenComponent.packageName)
            }
            usageEvent.submit()

        }
    }

    companion object
}
