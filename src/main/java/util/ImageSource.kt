/*
 * Adapts two image models to one interface of urls, size, focus point and placeholder colours, and
 * supplies two Picasso transformations. ModelImageSource passes Image fields through.
 * ValidImageSource picks a best-fit url using the screen's dpi and has neither focus point nor
 * colours. FocusPointTransformation crops to a target size around a focus point, and
 * BorderTransformation strokes a border inside the edges. Each key() holds every parameter, so
 * cached results of different sizes, points or colours stay apart.
 */
package util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import com.squareup.picasso.Transformation
import flipboard.model.Image
import flipboard.model.ValidImage
import util.DisplayUtils

/** What [ImageLoader] needs of an image model: its urls by size, its size, focus point and placeholder colors. */
interface ImageSource {
    fun urlForSize(width: Int, height: Int): String?
    fun originalUrl(): String?
    fun originalWidth(): Int
    fun originalHeight(): Int
    /** The point of interest, as fractions of the width and height, or null to crop from the center. */
    fun focusPoint(): PointF?
    fun placeholderColors(): IntArray
    fun isStill(): Boolean
}

class ModelImageSource(private val image: Image) : ImageSource {
    override fun urlForSize(width: Int, height: Int) = image.getBestFitUrl(width, height)
    override fun originalUrl() = image.originalURL ?: image.largestAvailableUrl
    override fun originalWidth() = image.original_width
    override fun originalHeight() = image.original_height
    override fun focusPoint() = image.focus
    override fun placeholderColors() = image.dominantColors
    override fun isStill() = image.isStill()
}

class ValidImageSource(private val image: ValidImage) : ImageSource {
    override fun urlForSize(width: Int, height: Int): String? {
        val metrics = DisplayUtils.displayMetrics
        return image.getBestFitUrl(width, height, metrics.xdpi, metrics.ydpi)
    }
    /**
     * Falls back from the original to ever smaller urls, giving null only when all of them are
     * null.
     */
    override fun originalUrl() = image.originalURL ?: image.xlargeUrl ?: image.largeUrl ?: image.imageUrl
    override fun originalWidth() = image.originalWidth
    override fun originalHeight() = image.originalHeight
    /**
     * Null focus means a center crop, and the empty colour array means no placeholder colours.
     */
    override fun focusPoint(): PointF? = null
    override fun placeholderColors() = IntArray(0)
    override fun isStill() = image.isStill
}

/** Scales the image to cover [width] x [height] and crops it around [focus] (fractions of the image's size). */
class FocusPointTransformation(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        // The larger ratio makes the scaled image cover both sides. Example: a 400x400 source with
        // a 200x100 target gives scale 0.5, so 200x200; with focus (0.5, 0.8), left = 100 - 100 =
        // 0 and top = 160 - 50 = 110, which is clamped to 100.
        val scale = maxOf(width.toFloat() / source.width, height.toFloat() / source.height)
        // The clamp keeps the crop window inside the scaled image so no empty edge is drawn;
        // maxOf(0f, …) keeps the upper bound from going below 0 when the scaled side is slightly
        // under the target.
        val left = (focus.x * source.width * scale - width / 2f).coerceIn(0f, maxOf(0f, source.width * scale - width))
        val top = (focus.y * source.height * scale - height / 2f).coerceIn(0f, maxOf(0f, source.height * scale - height))
        // Falls back to ARGB_8888 when the source bitmap reports no config.
        val result = Bitmap.createBitmap(width, height, source.config ?: Bitmap.Config.ARGB_8888)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(-left, -top)
        }
        Canvas(result).drawBitmap(source, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        // Picasso expects a transformation that returns a new bitmap to recycle the source.
        if (result !== source) source.recycle()
        return result
    }

    override fun key(): String = "focus(${width}x$height,${focus.x},${focus.y})"
}

/** Draws a border of [thicknessPx] in [color] inside the edges of the image. */
class BorderTransformation(private val thicknessPx: Int, private val color: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        // Drawing needs a mutable bitmap, so the source is copied into one and the original is
        // recycled.
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        if (result !== source) source.recycle()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = thicknessPx.toFloat()
            this.color = this@BorderTransformation.color
        }
        // A stroke is centred on its path, so insetting by half the thickness keeps the line
        // inside; thickness 4 insets the rectangle by 2 and paints 4 pixels in from each edge.
        val inset = thicknessPx / 2f
        Canvas(result).drawRect(inset, inset, result.width - inset, result.height - inset, paint)
        return result
    }

    override fun key(): String = "border($thicknessPx,$color)"
}
