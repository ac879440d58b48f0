/*
 * Dialog callback that, on the positive button only, unfollows the section through the current
 * user, passing the handler's previousSectionId.
 */
package tile

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.service.FlipboardManager
import flipboard.service.Section

class UnfollowListener(
    private val section: Section,
    private val handler: ActionHandler
) : DialogCallback() {
    override fun onPositiveButtonClicked(dialog: DialogFragment) {
        FlipboardManager.instance.user.unfollowSection(section, true, handler.previousSectionId, null, null)
    }
}
