/*
 * Warns the user that favorites are full in a confirm dialog and offers to open the reorder sheet.
 * The object gives Java callers a static entry point.
 */
package flipboard.gui.board

import app.resources.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.ConfirmDialog
import flipboard.toolbox.usage.UsageEvent
import util.StringFormatter

fun showFavoritesFullAlert(activity: FlipboardActivity, onEditSuccess: String?, unit: (() -> Unit)?) {
    // onEditSuccess is not a callback here: it is the argument formatted into the alert message.
    val dialog = ConfirmDialog.create(
        activity,
        activity.getString(StringRes.favorites_full_alert_title),
        StringFormatter.format(
            activity.getString(StringRes.favorites_full_alert_message),
            onEditSuccess
        )
    )
    // The sheet is built only on a positive tap, and unit is handed to it rather than called here.
    dialog.setPositiveButton(StringRes.favorites_full_alert_action) {
        FavoritesReorderSheet(
            activity,
            UsageEvent.MethodEventData.favorites_full,
            unit
        ).show()
    }
    dialog.setNegativeButton(StringRes.cancel_button)
    dialog.show()
}

object FavoritesFullDialog {
    @JvmStatic
    fun show(activity: FlipboardActivity, title: String?, onEditSuccess: (() -> Unit)?) = showFavoritesFullAlert(activity, title, onEditSuccess)
}
