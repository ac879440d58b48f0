/*
 * Sealed image source exposing original size, crop flag, optional focal point and dimensions, a
 * name, and a URL for a requested size.
 */
package app.ui

import android.graphics.PointF

/**
 * Image resource abstraction.
 */
sealed class ImageSpec {

    abstract fun getSourceWidth(): Int

    abstract fun getSourceHeight(): Int

    abstract fun isCropped(): Boolean

    abstract fun getFocalPoint(): PointF?

    abstract fun getDimensions(): IntArray?

    abstract fun getName(): String

    abstract fun getUrl(width: Int, height: Int): String?
}
