package filters

import flipboard.model.FeedItem

object ItemFilter {
    /** A post about a topic other than the section [sectionRemoteId] itself can be tuned with "less like this". */
    @JvmStatic
    fun isPersonalizable(item: FeedItem, sectionRemoteId: String?): Boolean {
        val topicId = item.topicSectionLink?.remoteid ?: return false
        return item.isPost() && topicId != sectionRemoteId
    }
}
