/*
 * A broadcast receiver whose onReceive accepts any intent and ignores it.
 */
package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageReplacedBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // No action is taken.
    }
}
