/*
 * Package item with the community header view type and no payload, tagged ItemMarker.
 */
package app.cynono

import app.cynono.SectionFeedAdapter.FeedViewTypes

class CommunityHeaderItem : PackageItem(FeedViewTypes.ViewType.FEED_HEADER_COMMUNITY, false, false, false, null), ItemMarker
