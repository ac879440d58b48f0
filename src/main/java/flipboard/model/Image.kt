/*
 * Image holds up to five URL variants of one picture, its original pixel size and a
 * comma-separated hints string, and chooses which URL to load for a target size. The lazy
 * sortedAvailableImages list keeps only URLs that parse as HTTP URLs, in S, M, L, XL order, and
 * the largest, smallest and best-fit lookups all read it. getBestFitUrl asks isSizeLargeEnough
 * about each entry; on first use that call fills the cached scaled dimensions from original_width
 * and original_height. Dominant colors, background color and focus are parsed from original_hints
 * and cached, so later edits to the hints or dimensions are not picked up.
 */
package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import util.DisplayUtils
import kotlin.math.roundToInt
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import json.SerializableBase

data class Image(
        val originalURL: String? = null,
        val smallURL: String? = null,
        val mediumURL: String? = null,
        val largeURL: String? = null,
        val xlargeURL: String? = null,
        val videoURL: String? = null,
        var original_width: Int = 0,
        var original_height: Int = 0,
        var original_hints: String? = null,
        var original_features: String? = null,
        var attribution: String? = null,
        var canSaveImage: Boolean = true) : SerializableBase() {

    /**
     * Only mediumURL is set, so it becomes the M entry if it parses.
     */
    constructor(imageUrl: String?) : this(mediumURL = imageUrl)

    /**
     * Declaration order matters: canShowOnCover compares sizes by ordinal, with NA lowest.
     */
    enum class Size {
        NA,
        S,
        M,
        L,
        XL
    }

    /**
     * A non-null drawable makes isValid true even with no usable URL.
     */
    @Transient
    var drawable: Drawable? = null

    @Transient
    private var cachedFocus: PointF? = null

    @Transient
    private var scaledDimensionsCalculated: Boolean = false
    @Transient private var smallWidth: Int = 0
    @Transient private var smallHeight: Int = 0
    @Transient private var mediumWidth: Int = 0
    @Transient private var mediumHeight: Int = 0
    @Transient private var largeWidth: Int = 0
    @Transient private var largeHeight: Int = 0

    /**
     * Starts at -1 until the first isSizeLargeEnough call runs initScaledDimensions.
     */
    init {
        smallWidth = -1
        smallHeight = -1
        mediumWidth = -1
        mediumHeight = -1
        largeWidth = -1
        largeHeight = -1
    }

    /**
     * Prefers medium, then large, small and original, and does not check that the URL parses.
     */
    val image: String?
        get() = this.mediumURL ?: this.largeURL ?: this.smallURL ?: this.originalURL

    /**
     * An ordered list of the available, parseable image URLs, smallest size first.
     */
    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        // URLs that are null or not parseable are dropped, so the list may be empty.
        listOfNotNull(
                wrapIfValid(smallURL, Size.S),
                wrapIfValid(mediumURL, Size.M),
                wrapIfValid(largeURL, Size.L),
                wrapIfValid(xlargeURL, Size.XL)
        )
    }
    /**
     * The JVM getter is renamed so the explicit get-prefixed function below does not clash with
     * it.
     */
    @get:JvmName("largestAvailableUrl")
    val largestAvailableUrl: String?
        get() = sortedAvailableImages.lastOrNull()?.first

    fun getLargestAvailableUrl(): String? = largestAvailableUrl

    val smallestAvailableUrl: String?
        get() = sortedAvailableImages.firstOrNull()?.first

    val smallestUrl get() = smallestAvailableUrl

    @delegate:Transient
    val dominantColors: IntArray by lazy {
        // For hints "still,domcolor-ff0000-00ff00", the text between "domcolor-" and the next
        // comma splits into two colors. Trailing empty pieces are dropped, so "domcolor-ff0000-"
        // gives one color.
        original_hints?.let { hints ->
            var hintIndex = original_hints!!.indexOf("domcolor-")
            if (hintIndex > -1) {
                hintIndex += "domcolor-".length
                var endIndex = original_hints!!.indexOf(",", hintIndex)
                if (endIndex == -1) {
                    endIndex = original_hints!!.length
                }
                val value = original_hints!!.substring(hintIndex, endIndex)
                val colors = value.split("-".toRegex()).dropLastWhile { it.isEmpty() }
                return@lazy colors.map { Color.parseColor("#" + it) }.toIntArray()
            }
            return@lazy IntArray(0)
        } ?: IntArray(0)
    }

    @delegate:Transient
    val backgroundColorHint: Int? by lazy {
        // For the hint "backgroundcolor-336699", the second hyphen piece gives #336699. A color
        // that fails to parse leaves the result null.
        val backColorHint = getHint("backgroundcolor")
        var backColor: Int? = null
        if (backColorHint != null) {
            val backColorString = backColorHint.split('-').getOrNull(1)
            if (backColorString != null) {
                try {
                    backColor = Color.parseColor("#" + backColorString)
                } catch (e: IllegalArgumentException) {
                }

            }
        }
        return@lazy backColor
    }

    /**
     * Walks from smallest to largest and returns the first size that is large enough. XL always
     * passes. With no URLs at all the result is null.
     */
    fun getBestFitUrl(desiredWidth: Int, desiredHeight: Int): String? {
        val match = sortedAvailableImages.firstOrNull { (_, size) ->
            isSizeLargeEnough(size, desiredWidth, desiredHeight)
        }
        return match?.first ?: largestAvailableUrl
    }

    val numPixels get() = original_width * original_height

    /**
     * Matches by prefix, and the first matching entry wins.
     */
    private fun getHint(hintName: String): String? = original_hints?.split(',')?.firstOrNull() { it.startsWith(hintName) }

    val focus: PointF?
        get() {
            // Returns at once once a focus has been parsed. A failed parse is retried on every
            // access.
            cachedFocus?.let { return cachedFocus }

            if (original_hints != null) {
                val hintIndex = original_hints!!.indexOf("focus-")
                if (hintIndex >= 0) {
                    try {
                        val hyphen = hintIndex + "focus-".length
                        val endX = original_hints!!.indexOf('-', hyphen)
                        val comma = endX + 1
                        val endY = original_hints!!.indexOf(',', comma)
                        val focusX = Integer.parseInt(original_hints!!.substring(hyphen, endX)).toFloat()
                        val focusY = Integer.parseInt(original_hints!!.substring(comma, if (endY >= 0) endY else original_hints!!.length)).toFloat()
                        // Stored as a fraction of the original size: "focus-300-200" on a 600x400
                        // image gives (0.5, 0.5).
                        cachedFocus = PointF(focusX / original_width, focusY / original_height)
                    } catch (e: NumberFormatException) {
                    }

                }
            }
            return cachedFocus
        }

    private fun initScaledDimensions() {
        // Fits the image inside a 240-pixel square, keeping its aspect ratio and never scaling up.
        // A 1000x500 image gives scale 0.24, so 240x120; medium gives 500x250; large has scale
        // 1.024, so it stays 1000x500.
        var scale = Math.min(MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_height)
        if (scale >= 1.0f) {
            smallWidth = original_width
            smallHeight = original_height
        } else {
            smallWidth = (scale * original_width).roundToInt()
            smallHeight = (scale * original_height).roundToInt()
        }
        scale = Math.min(MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_height)
        if (scale >= 1.0f) {
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (scale * original_width).roundToInt()
            mediumHeight = (scale * original_height).roundToInt()
        }
        scale = Math.min(MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_height)
        if (scale >= 1.0f) {
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (scale * original_width).roundToInt()
            largeHeight = (scale * original_height).roundToInt()
        }
        scaledDimensionsCalculated = true
    }

    private fun isSizeLargeEnough(size: Size, widthPixels: Int, heightPixels: Int): Boolean {
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }

        // Turns the view size into inches and multiplies by the density capped at 210. For
        // example, 840 px at 420 xdpi is 2 inches, so 420 px are required. Below 210 dpi the
        // requirement equals the request.
        val metrics = DisplayUtils.displayMetrics
        // Cap the target density at MAXIMUM_REQUIRED_PPI.
        val maxPhysicalWidth = Math.min(MAXIMUM_REQUIRED_PPI, metrics.xdpi)
        val maxPhysicalHeight = Math.min(MAXIMUM_REQUIRED_PPI, metrics.ydpi)
        val requiredHeight = (heightPixels.toFloat() / metrics.ydpi * maxPhysicalHeight).toInt()
        val requiredWidth = (widthPixels.toFloat() / metrics.xdpi * maxPhysicalWidth).toInt()
        // XL, which has no computed dimensions, and NA count as large enough.
        when (size) {
            Image.Size.S -> return smallWidth >= requiredWidth && smallHeight >= requiredHeight
            Image.Size.M -> return mediumWidth >= requiredWidth && mediumHeight >= requiredHeight
            Image.Size.L -> return largeWidth >= requiredWidth && largeHeight >= requiredHeight
            else -> return true
        }
    }

    /**
     * NA when no URL parsed.
     */
    private fun largestAvailableSize() = sortedAvailableImages.lastOrNull()?.second ?: Size.NA

    /**
     * Substring test, so any hint containing "graphic" matches.
     */
    fun isGraphic() = original_hints?.contains("graphic") ?: false

    fun isStill() = original_hints?.contains("still") ?: false

    fun noCrop() = original_hints?.contains("nocrop") ?: false

    /**
     * Unknown dimensions give ratio 0, which is never landscape.
     */
    fun isLandscape() = aspectRatio() >= ASPECT_RATIO_16_BY_10

    fun aspectRatio() = if (original_width > 0 && original_height > 0)
        original_width * 1f / original_height else 0f

    /**
     * With no hints, full bleed is allowed.
     */
    fun canShowFullBleed() = original_hints?.let { hints: String ->
        !hints.contains("graphic") && !hints.contains("tiny") && !hints.contains("nocrop")
    } ?: true

    /**
     * True only when a valid M, L or XL URL exists.
     */
    fun canShowOnCover(): Boolean = largestAvailableSize() > Size.S

    val isValid get() = hasValidUrl() || drawable != null

    fun hasValidDimensions() = original_width > 0 && original_height > 0

    fun hasValidUrl() = !sortedAvailableImages.isEmpty()

    companion object {

        // These three limits are the bounding-box edge, in pixels, for each tier.
        private val MAXIMUM_IMAGE_DIMENSION_SMALL = 240

        private val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500

        private val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024

        private val ASPECT_RATIO_16_BY_10 = 1.6f

        private val MAXIMUM_REQUIRED_PPI = 210f

        private fun wrapIfValid(url: String?, size: Size): Pair<String, Size>? {
            // OkHttp parsing returns null for malformed or non-HTTP(S) strings.
            return if (url != null && url.toHttpUrlOrNull() != null) Pair(url, size) else null
        }
    }
}
