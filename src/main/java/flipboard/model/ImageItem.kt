/*
 * Builds a clickable "image" item from a core, a validated image, title, author and ad metrics,
 * and forwards author members to the author.
 */
package flipboard.model

class ImageItem<out T>(
        core: ItemCore<T>,
        sourceUrl: String,
        val image: ValidImage,
        val title: String?,
        val author: AuthorCore,
        val adMetricValues: ValidAdMetrics?)      // Ad metrics for this item
    : ValidClickableItem<T>("image", core, sourceUrl, null), AuthorInterface by author
