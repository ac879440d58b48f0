package app.cynono

class CommunityHeaderItem : PackageItem(FeedViewTypes.ViewType.FEED_HEADER_COMMUNITY, false, false, false, null), ItemMarker
