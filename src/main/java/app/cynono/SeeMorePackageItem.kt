/*
 * See-more row for a franchise list. It is always in a group and starts collapsed, and nothing in
 * this class changes its expansion state.
 */
package app.cynono

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class SeeMorePackageItem(val franchiseItem: FranchiseItem<FeedItem>) :
    PackageItem(SectionFeedAdapter.FeedViewTypes.ViewType.SEE_MORE, isInvalid = false, isList = true, isListItem = true, sectionCover = null),
    GroupAware, Expandable {

    override val isInGroup: Boolean = true
    override var isExpanded = false
        private set

}
