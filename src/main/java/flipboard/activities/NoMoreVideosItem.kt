/*
 * Row with no data, tagged NO_MORE_VIDEOS for the list.
 */
package flipboard.activities

class NoMoreVideosItem : ListItem(VideoRowType.NO_MORE_VIDEOS)
