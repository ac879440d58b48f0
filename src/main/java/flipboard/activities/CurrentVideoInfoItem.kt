/*
 * Wraps a video item as a CURRENT_VIDEO_INFO list row.
 */
package flipboard.activities

import flipboard.model.FeedItem
import flipboard.model.VideoItem

class CurrentVideoInfoItem(val videoItem: VideoItem<FeedItem>)
    : ListItem(VideoRowType.CURRENT_VIDEO_INFO)
