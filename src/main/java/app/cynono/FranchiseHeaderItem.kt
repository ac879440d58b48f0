/*
 * Wraps a franchise item as a GROUP_HEADER package item. At construction it copies the franchise's
 * title, its description with line breaks flattened, and its section link into fields. It also
 * keeps the original franchise and the commission-notice flag passed in by the caller.
 */
package app.cynono

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidSectionLink
import app.cynono.SectionFeedAdapter.FeedViewTypes

class FranchiseHeaderItem(franchiseItem: FranchiseItem<FeedItem>, shouldDisplayCommissionNotice: Boolean) : PackageItem(FeedViewTypes.ViewType.GROUP_HEADER, false, true, false, null) {
    val isCommissionNotice: Boolean
    val title: String?
    val description: String?
    private val sectionLink: ValidSectionLink?
    val franchise: FranchiseItem<FeedItem>

    init {
        this.isCommissionNotice = shouldDisplayCommissionNotice
        this.title = franchiseItem.getTitle()
        // Collapse line breaks into single spaces
        this.description = franchiseItem.description?.let { Regex("\\R+").replace(it, " ") }
        this.sectionLink = franchiseItem.sectionLink
        this.franchise = franchiseItem
    }
}
