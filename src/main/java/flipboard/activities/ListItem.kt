/*
 * Base of the video list's rows; each row records its VideoRowType.
 */
package flipboard.activities

sealed class ListItem(val viewType: VideoRowType)
