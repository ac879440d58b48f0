/*
 * Maps a feed item to its available image, which may be null.
 */
package flipboard.model

internal object FeedItemAvailableImageAlbumSubItemImageClosure : (FeedItem) -> Image? {
    override fun invoke(it: FeedItem): Image? {
        return it.availableImage
    }
}
