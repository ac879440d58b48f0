/*
 * Wraps a section cover item as a package item of view type FEED_HEADER_PACKAGE, carrying two
 * display flags fixed at construction.
 */
package app.cynono

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import app.cynono.SectionFeedAdapter.FeedViewTypes.ViewType

class CoverHeaderItem(
        coverItem: SectionCoverItem<FeedItem>,
        val showAuthorFollowButton: Boolean,
        val hideBrackets: Boolean
) : SectionCoverPackageItem(ViewType.FEED_HEADER_PACKAGE, coverItem)
