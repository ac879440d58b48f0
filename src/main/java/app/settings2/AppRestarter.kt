/*
 * Restarts the app by scheduling LaunchActivity through AlarmManager about 100 ms ahead and then
 * killing the current process. showRestartDialog puts the choice to the user, and only its
 * positive button reaches restartApp, through onRestartConfirmed.
 */
package app.settings2

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import app.resources.StringRes
import app.ui.setUpperTitle
import dialogs.DialogBuilder
import flipboard.activities.LaunchActivity
import util.PendingIntentFlags

object AppRestarter {
    private fun onRestartConfirmed(context: Context, di: DialogInterface, i: Int) {
        restartApp(context)
    }

    fun restartApp(context: Context) {
        val intent = Intent(context, LaunchActivity::class.java)
        // The two flags together start LaunchActivity in a fresh task and drop any activity stack
        // left from the process being killed.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntentFlags.create(PendingIntent.FLAG_CANCEL_CURRENT, false))
        // The alarm has to be set before killProcess below, because nothing in this method runs
        // after it. If getSystemService returns null, no alarm is set but the process is still
        // killed, so the app just closes.
        ContextCompat.getSystemService(context, AlarmManager::class.java)?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        (context as? Activity)?.moveTaskToBack(true)
        Process.killProcess(Process.myPid())
    }

    fun showRestartDialog(context: Context, title: String) {
        DialogBuilder(context)
            .setUpperTitle(title)
            .setMessage(StringRes.restart_required_message)
            .setPositiveButton("Close App") { dialog, which -> onRestartConfirmed(context, dialog, which) }
            .setNegativeButton(StringRes.dismiss_button, null)
            .show()
    }
}
