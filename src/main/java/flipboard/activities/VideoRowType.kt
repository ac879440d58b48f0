/*
 * The four kinds of rows a video list can show.
 */
package flipboard.activities

enum class VideoRowType {
  CURRENT_VIDEO_INFO,
  HEADER,
  VIDEO_ITEM,
  NO_MORE_VIDEOS
}
