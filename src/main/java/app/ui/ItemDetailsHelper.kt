/*
 * Shows an item's title in a dialog, with its author, source URL and section title on separate
 * lines. Null values are left out, and OK only closes the dialog.
 */
package app.ui

import android.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/** The details of an item: its title, author and source. */
object ItemDetailsHelper {
    @JvmStatic
    fun showDetails(activity: FlipboardActivity, item: FeedItem, section: Section) {
        AlertDialog.Builder(activity)
            .setTitle(item.title)
            .setMessage(listOfNotNull(item.authorDisplayName, item.sourceURL, section.title).joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
