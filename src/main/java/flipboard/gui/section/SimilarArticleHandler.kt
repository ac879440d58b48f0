package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Remembers the last item opened from a section's feed, with the ids of the items that were on screen then, so
 * that similar articles can be placed next to them.
 */
class SimilarArticleHandler(private val section: Section, private val visibleItemIds: () -> List<String>) {
    var lastOpenedItem: FeedItem? = null
        private set
    var itemIdsAtOpen: List<String> = emptyList()
        private set

    /** True while the section's page is the one shown. */
    var isActive = false
        private set

    fun setActive(active: Boolean) {
        isActive = active
    }

    fun onItemOpened(item: FeedItem) {
        lastOpenedItem = item
        itemIdsAtOpen = visibleItemIds()
    }
}
