/*
 * Flattens a feed item into the fields a summary card displays: a lead image, title, video
 * duration text, author link, avatar and name, and quality and storyboard flags. Every field is
 * set once in the initializer by testing the item's concrete subtype, so the values do not change
 * after construction. Item types that no branch names leave image and title null. The author name
 * draws on the author link computed earlier in the same initializer, so those assignments must
 * stay in order.
 */
package app.cynono

import android.text.format.DateUtils
import app.ui.withHashPrefix
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.VideoYoutubeItem
import util.ViewUtils

class ItemSummary(item: ValidItem<FeedItem>) {
    val item: ValidItem<FeedItem>
    val image: ValidImage?
    val isVideo: Boolean
    val durationText: String?
    val title: CharSequence?
    val authorSectionLink: ValidSectionLink?
    val authorImage: ValidImage?
    val authorName: String?
    val isHighQuality: Boolean
    val isStoryboard: Boolean

    init {
        this.item = item
        // The first matching branch wins, so the order of the type checks decides which image a
        // type matching several checks gets.
        image = when {
            // For posts and albums, pick the image with the largest pixel area
            item is PostItem<*> -> {
                // Area is original height times width, so an 800x600 image (480000) beats a
                // 1000x400 one (400000); a null or empty image list yields null.
                item.images?.maxByOrNull { it.originalHeight * it.originalWidth }
            }
            item is AudioItem<*> -> {
                item.albumArtImage
            }
            item is VideoItem<*> -> {
                item.image
            }
            item is AlbumItem<*> -> {
                item.images.maxByOrNull { it.originalHeight * it.originalWidth }
            }
            item is ImageItem<*> -> {
                item.image
            }
            item is SectionLinkItem<*> -> {
                item.image
            }
            else -> null
        }
        isVideo = item is VideoItem
        // Only VideoItem supplies a duration; any other item, or a video without one, leaves
        // durationText null.
        val duration = (item as? VideoItem)?.duration
        durationText = if (duration != null) {
            // formatElapsedTime takes seconds, so a duration of 125 becomes "02:05".
            DateUtils.formatElapsedTime(duration.toLong())
        } else {
            null
        }
        title = when {
            item is PostItem<*> -> {
                item.title
            }
            item is AudioItem<*> -> {
                // Audio titles read artist first, then title, joined by " - ", for example "Artist
                // - Song".
                listOf(item.artist, item.title).joinToString(" - ")
            }
            item is VideoItem<*> -> {
                item.title
            }
            item is AlbumItem<*> -> {
                item.title
            }
            item is ImageItem<*> -> {
                item.title
            }
            item is StatusItem<*> -> {
                item.text
            }
            item is SectionLinkItem<*> -> {
                // Only links whose feedType is exactly "topic" get the hash prefix; every other
                // feed type keeps its plain title.
                if (item.feedType == "topic") {
                    withHashPrefix(item.title)
                } else {
                    item.title
                }
            }
            else -> null
        }
        // Only AuthorInterface implementers supply an author link; the authorName fallback below
        // also reads this value.
        authorSectionLink = if (item is AuthorInterface) {
            item.authorSectionLink
        } else {
            null
        }
        authorImage = if (item is SectionLinkItem<*>) {
            item.authorImage
        } else {
            null
        }

        // Precedence is: the explicit display name on section links and YouTube videos, then the
        // author link's title, then the item's source domain. Both fallback values pass through
        // ViewUtils.toDisplayText.
        authorName = if (item is SectionLinkItem<*>) {
            item.authorDisplayName
        } else if (item is VideoYoutubeItem) {
            item.authorDisplayName
        } else {
            // If the author link exists but has no title, this let yields null, so the elvis still
            // falls through to the source domain.
            authorSectionLink?.let { authorSectionLink ->
                val title = authorSectionLink.getTitle()
                val name = if (title != null) {
                    ViewUtils.toDisplayText(title)
                } else {
                    null
                }
                return@let name
            }
                ?: item.sourceDomain?.let { sourceDomain ->
                    val name = ViewUtils.toDisplayText(sourceDomain)
                    return@let name
                }
        }
        // Only the exact string "high" counts as high quality; any other value, or null, gives
        // false.
        isHighQuality = item.contentQuality == "high"
        // Only section links carry a storyboard flag; all other items report false.
        isStoryboard = if (item is SectionLinkItem<*>) {
            item.isStoryboardSection
        } else {
            false
        }
    }
}
