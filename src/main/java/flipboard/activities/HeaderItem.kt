/*
 * Header row of the video list, carrying only a title string.
 */
package flipboard.activities

class HeaderItem(val title: String) : ListItem(VideoRowType.HEADER)
