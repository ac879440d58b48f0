/*
 * Video row wrapping a VideoUrlItem of FeedItem, tagged VIDEO_ITEM.
 */
package flipboard.activities

import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem

class VideoItem2(val videoItem: VideoUrlItem<FeedItem>) : ListItem(VideoRowType.VIDEO_ITEM)
