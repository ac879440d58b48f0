/*
 * Draws a preview of a section page template: a gray background with each template area as a
 * numbered rectangle, colored, or light gray when marked unavailable. Area positions and sizes are
 * fractions scaled by the view's width and height, and onMeasure gives the view the screen's
 * aspect ratio for the chosen orientation.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import util.DisplayUtils
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor")
internal class SectionPageTemplateView(context: Context, private val template: SectionPageTemplate,
                                       private val isPortrait: Boolean,
                                       private val isAvailable: Boolean) : View(context) {
    private val paint = Paint()

    init {
        // 32 density-independent pixels converted to pixels for the current screen.
        paint.textSize = 32 * resources.displayMetrics.density
        paint.typeface = FlipboardManager.instance.getDefaultTypeface()
        DisplayUtils.applyFontToPaint(context, paint)
    }

    fun colorForPosition(position: Int): Int {
        // Cycles red, green, blue by position, with the shade rising by 60 every three positions
        // and wrapping within 128..255. Position 4: x = 1, c = 188, 4 % 3 = 1, so green (0, 188,
        // 0).
        val x = position / 3
        val c = (x * 60 % 128 + 128)
        when (position % 3) {
            0 -> return Color.rgb(c, 0, 0)
            1 -> return Color.rgb(0, c, 0)
            else -> return Color.rgb(0, 0, c)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height

        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        val areas = template.getAreas(isPortrait)
        var position = 0
        for (area in areas) {
            val left = area.getX(isPortrait) * width
            val top = area.getY(isPortrait) * height
            val right = left + area.getWidth(isPortrait) * width
            val bottom = top + area.getHeight(isPortrait) * height

            paint.color = if (isAvailable) colorForPosition(position) else Color.LTGRAY
            // The 2-pixel inset on every side leaves gray seams between neighbouring areas.
            canvas.drawRect(left + 2, top + 2, right - 2, bottom - 2, paint)
            paint.color = Color.WHITE
            // Pre-increment makes labels 1-based while the color used the 0-based position.
            val label = (++position).toString()
            val x = left + (right - left) / 2 - paint.measureText(label) / 2
            // The baseline sits half the text size below the center, which roughly centers the
            // label vertically.
            val y = top + (bottom - top) / 2 + paint.textSize / 2
            canvas.drawText(label, x, y, paint)
        }

        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // Use the screen aspect ratio to set the size
        val screenWidth = DisplayUtils.screenWidth()
        val screenHeight = DisplayUtils.screenHeight()
        // Always at least 1. A 1080×1920 screen gives 1.78, so width 300 measures 533 tall in
        // portrait and 168 in landscape; the height spec is ignored.
        val ratio: Float = max(screenWidth, screenHeight).toFloat() / min(screenWidth, screenHeight)
        if (isPortrait) {
            setMeasuredDimension(width, (width * ratio).toInt())
        } else {
            setMeasuredDimension(width, (width / ratio).toInt())
        }
    }
}
