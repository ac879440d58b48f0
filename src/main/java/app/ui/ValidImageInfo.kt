/*
 * Adapts a ValidImage to the ImageSpec contract by copying its largest URL, original size, colors,
 * focus and still flag once at construction, then answering each override from those copies. Only
 * getUrl goes back to the image, asking it for a best-fit URL at call time with the current
 * display density.
 */
package app.ui

import android.graphics.PointF
import flipboard.model.ValidImage
import util.DisplayUtils

class ValidImageInfo(image: ValidImage) : ImageSpec() {
    private val largestUrl: String
    private val originalWidth: Int
    private val originalHeight: Int
    private val dominantColors: IntArray?
    private val image: ValidImage
    private val focusPoint: PointF?
    private val isStill: Boolean

    init {
        this.image = image
        largestUrl = this.image.largestAvailableUrl
        originalWidth = this.image.originalWidth
        originalHeight = this.image.originalHeight
        dominantColors = this.image.dominantColors
        val focus = this.image.focus
        // The focus becomes a PointF once here, so every getFocalPoint call returns this same
        // stored object; with no focus it stays null.
        focusPoint = if (focus != null) {
            PointF(focus.x, focus.y)
        } else {
            null
        }
        isStill = this.image.isStill
    }

    override fun getUrl(width: Int, height: Int): String? {
        // Display metrics are read on each call, and their horizontal and vertical dpi are passed
        // to getBestFitUrl alongside the requested size.
        val dm = DisplayUtils.displayMetrics
        return image.getBestFitUrl(width, height, dm.xdpi, dm.ydpi)
    }

    override fun getDimensions(): IntArray? {
        return dominantColors
    }

    override fun getFocalPoint(): PointF? {
        return focusPoint
    }

    override fun getName(): String {
        return largestUrl
    }

    override fun getSourceWidth(): Int {
        return originalWidth
    }

    override fun getSourceHeight(): Int {
        return originalHeight
    }

    override fun isCropped(): Boolean {
        return isStill
    }
}
