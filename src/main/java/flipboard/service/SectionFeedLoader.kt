package flipboard.service

import flipboard.model.FeedItem

/** Takes the items of a section's feed one by one, as the server streams them ([FeedItemConsumer]). */
internal object SectionFeedLoader {
    /**
     * [item] of page [pageIndex] of [section]'s feed: a sidebar item goes to the section's sidebar; any other joins the
     * section's items and is announced to its observers, and the first that can head the section becomes its TOC item
     * while [result] still looks for one.
     */
    @JvmStatic
    fun onFeedItem(updatedAt: Long, user: User2, section: Section, forceRefresh: Boolean, pageIndex: Int, result: FetchResult, item: FeedItem) {
        if (item.isSidebar()) {
            section.handleSidebarItem(item)
            return
        }
        section.setItems(section.items + item)
        section.itemObservers.post(Section.ItemsEvent.ItemLoaded(pageIndex > 0, item))
        if (result.shouldFindNewTocItem && section.pickTocItem(item)) {
            result.shouldFindNewTocItem = false
        }
    }
}
