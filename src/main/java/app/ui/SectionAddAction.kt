/*
 * Follows the user's section for every topic in the set, passing true as the third argument only
 * for the topic at position index.
 */
package app.ui

import flipboard.model.TopicInfo
import flipboard.service.User2

internal class SectionAddAction(
        private val set: Set<TopicInfo>,
        private val user: User2,
        private val index: Int) : () -> Unit {
    override fun invoke() {
        var cpi = 0
        set.forEach({set ->
            user.followSection(user.getSectionById(set.remoteid), true, cpi++ == index, "local_prompt", null, null)
        })
    }
}
