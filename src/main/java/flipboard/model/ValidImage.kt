package flipboard.model

/**
 * An image known to have at least one url.
 */
data class ValidImage(
    val smallUrl: String?,
    val mediumUrl: String?,
    val largeUrl: String?,
    val xlargeUrl: String?,
    val originalWidth: Int = 0,
    val originalHeight: Int = 0,
    val hints: String? = null,
    val attribution: String? = null,
    val originalURL: String? = null,
) {
    val imageUrl: String? get() = mediumUrl ?: largeUrl ?: smallUrl ?: xlargeUrl

    /** The largest of its urls (an image has at least one). */
    val largestAvailableUrl: String get() = (xlargeUrl ?: largeUrl ?: mediumUrl ?: smallUrl)!!

    /** Its dominant colours, point of interest and stillness, read from its [hints] as the feed's [Image] reads them. */
    private val hinted: Image get() = Image(original_width = originalWidth, original_height = originalHeight, original_hints = hints)
    val dominantColors: IntArray get() = hinted.dominantColors
    val focus: android.graphics.PointF? get() = hinted.focus
    val isStill: Boolean get() = hinted.isStill()

    /**
     * The smallest size that covers [width] x [height] pixels (small 240, medium 500, large 1024), else the largest.
     * Sizes are the image's pixels, so the density ([xdpi], [ydpi]) only matters through the pixels asked for.
     */
    fun getBestFitUrl(width: Int, height: Int, xdpi: Float, ydpi: Float): String? {
        val needed = maxOf(width, height)
        return listOf(240 to smallUrl, 500 to mediumUrl, 1024 to largeUrl)
            .firstOrNull { (size, url) -> url != null && size >= needed }?.second
            ?: xlargeUrl ?: largeUrl ?: mediumUrl ?: smallUrl
    }

    companion object {
        /**
         * An image known by one url only, used for every size.
         */
        @JvmStatic
        fun create(url: String? = null, imageUrl: String? = null): ValidImage? =
            (url ?: imageUrl)?.let { ValidImage(it, it, it, it) }
    }
}

fun Image.toValidImage(): ValidImage? = if (hasValidUrl()) {
    ValidImage(
        smallUrl = smallURL ?: originalURL,
        mediumUrl = mediumURL ?: originalURL,
        largeUrl = largeURL ?: originalURL,
        xlargeUrl = xlargeURL ?: originalURL,
        originalWidth = original_width,
        originalHeight = original_height,
        hints = original_hints,
        attribution = attribution,
        originalURL = originalURL,
    )
} else null
