package flipboard.gui.section

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import flipboard.model.FeedItem

/** The texts that the section's views show for an item. */
object FeedItemTextBuilder {
    /** The item's title without markup; null when it has none. */
    @JvmStatic
    fun getTitle(item: FeedItem): String? = item.strippedTitle

    /** Tells of a failed action in a dialog; with [finishActivity] the screen closes with it. */
    @JvmStatic
    fun showErrorDialog(activity: Activity, message: String, title: String, finishActivity: Boolean) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> if (finishActivity) activity.finish() }
            .show()
    }
}
