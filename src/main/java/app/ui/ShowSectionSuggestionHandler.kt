/*
 * Offers to add a section, with the title and description both formatted from the remote id. On
 * accept, the section is added through SectionRequests and the load is handed to MagazineActions.
 */
package app.ui

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.MagazineActions
import flipboard.io.SectionRequests
import flipboard.model.UserCommsItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class ShowSectionSuggestionHandler(private val activity: FlipboardActivity, private val remoteId: String, private val section: Section, private val source: String) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        UserCommsManager.showUserComm(item, activity, title = UserCommsManager.formatString(item.title, remoteId), description = UserCommsManager.formatString(item.description, remoteId), onAccept = { _, _ ->
            MagazineActions.handleFavoriteLoad(SectionRequests.addSection(section, source), activity, source, section, UsageEvent.EventDataType.add_to_home, UsageEvent.MethodEventData.personalize, source)
            if (section.isPersonalizable) {
                // Personalizable sections go on to the topic-added-to-home check.
                UserCommsManager.showTopicAddedToHomeCheck(activity, section, source)
            } else if (source == "follow_button") {
                // Reached only for non-personalizable sections opened from the follow button; any
                // other source records nothing further.
                UserCommsManager.recordShown("follow_tab_tip_id")
            }
        })
    }
}
