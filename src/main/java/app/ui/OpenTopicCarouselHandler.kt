/*
 * Stores the section as the manager's current section, which the title and description handlers
 * read, then shows a topic comm on the activity's content view. Accept opens the home carousel
 * aimed at the section's remote id; dismiss marks the check-it-out tip as seen.
 */
package app.ui

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.UserCommsItem
import flipboard.service.Section

internal class OpenTopicCarouselHandler(private val section: Section, private val activity: FlipboardActivity, private val source: String) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        UserCommsManager.currentSection = section
        UserCommsManager.showUserComm(item, activity, activity.contentView2, onAccept = { _, _ ->
            activity.startActivity(HomeCarouselActivity.createIntentWithAction(activity, source,
                HomeCarouselActivity.Action.SectionTarget(section.remoteId)))
        }, onDismiss = {
            UserCommStore.setSeen("topic_added_to_home_check_it_out", true)
        })
    }
}
