/*
 * On the positive button, asks the current user to mute the author given by sectionLink.
 */
package app.ui

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager

class SectionLinkDialogListener(private val sectionLink: FeedSectionLink) : DialogCallback() {
    override fun onPositiveClick(fragment: DialogFragment) {
        FlipboardManager.instance.user.muteAuthor(sectionLink)
    }
}
