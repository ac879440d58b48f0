package kh

/** Whether an image, scaled to fill a screen area, loses too much of itself at the edges. */
object ImageSizeChecker {
    /**
     * True when an image of [imageWidth]×[imageHeight], scaled by [scale] to cover an area of [areaWidth]×[areaHeight],
     * overflows it on each side by no more than [tolerancePx] pixels.
     */
    @JvmStatic
    fun fits(imageWidth: Int, imageHeight: Int, areaWidth: Int, areaHeight: Int, scale: Float, tolerancePx: Int): Boolean =
        imageWidth * scale - areaWidth <= tolerancePx && imageHeight * scale - areaHeight <= tolerancePx
}
