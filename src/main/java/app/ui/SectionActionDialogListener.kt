/*
 * On the positive button, reports the user with this social id through SocialActions.UserReporter.
 * The section, activity and nav value are passed along unchanged.
 */
package app.ui

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

class SectionActionDialogListener(
    private val socialId: String, private val section: Section, private val activity: FlipboardActivity, private val usageNav: String
) : DialogCallback() {
    override fun onPositiveClick(fragment: DialogFragment) {
        SocialActions.UserReporter.reportUser(socialId, section, activity, usageNav)
    }
}
