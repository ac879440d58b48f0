package compose

import flipboard.activities.FlipboardActivity
import flipboard.gui.ConfirmDialog
import flipboard.service.FlipboardManager
import flipboard.service.Section
import resources.R
import util.StringFormatter

/**
 * What comes before composing a post in a section.
 */
object ComposeLauncher {
    /** Only members of a community post in it: offers to join it first. */
    fun showJoinDialog(activity: FlipboardActivity, section: Section, navFrom: String) {
        ConfirmDialog.create(
            activity,
            activity.getString(R.string.join_community_title),
            StringFormatter.format(activity.getString(R.string.join_community_message_format), section.title)
        )
            .setPositiveButton(R.string.join_button) {
                FlipboardManager.instance.user.followSection(section, true, true, navFrom)
            }
            .setNegativeButton(R.string.cancel_button)
            .show()
    }
}
