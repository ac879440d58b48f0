/*
 * Builds and shows a confirmation dialog whose message formats the section's display title into
 * the unfollow prompt. Confirming hands the unfollow to UnfollowListener, while cancelling only
 * dismisses.
 */
package tile

import dialogs.AlertDialogFragment
import flipboard.service.Section
import app.resources.StringRes
import util.StringFormatter

internal class ShowUnfollowDialog(
    private val handler: ActionHandler,
    private val section: Section
) : () -> Unit {
    override fun invoke() {
        val dialog = AlertDialogFragment()
        dialog.setTitleResId(StringRes.unfollow_confirmation_title)
        dialog.setMessage(
            StringFormatter.format(
                handler.context.getString(StringRes.unfollow_confirmation_message_format),
                section.displayTitle
            )
        )
        dialog.setPositiveButton(StringRes.unfollow)
        dialog.setNegativeButton(StringRes.cancel)
        dialog.setCallback(UnfollowListener(section, handler))
        // Shown on the handler's context with the fixed tag "unfollow_confirmation".
        dialog.show(handler.context, "unfollow_confirmation")
    }
}
