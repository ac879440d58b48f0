/*
 * Adds the user's sections for the chosen topics to home, tagged "local_prompt", without handling
 * the result.
 */
package app.ui

import flipboard.io.SectionRequests
import flipboard.model.TopicInfo
import flipboard.service.User2
import util.observeOnMain
import util.subscribeOnIo

internal class AddToHomeCallback(private val user: User2): (Set<TopicInfo>) -> Unit {
    override fun invoke(addToHomeChoices: Set<TopicInfo>) {
        // Topics with no matching user section are silently dropped by mapNotNull.
        SectionRequests.addSectionsToHome(
                addToHomeChoices.mapNotNull { user.getSectionById(it.remoteid) }, "local_prompt").subscribeOnIo().observeOnMain().subscribe()
    }
}
