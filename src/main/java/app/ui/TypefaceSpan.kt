/*
 * Applies a chosen typeface to text for both drawing and measuring. It fakes bold or italic when
 * the previous paint style had them but the new typeface lacks them.
 */
package app.ui

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        val oldTypeface = paint.getTypeface()
        val oldStyle = oldTypeface?.style ?: 0
        // fake holds the old style bits missing from the new typeface. For example, old
        // BOLD_ITALIC (3) with new BOLD (1) gives 3 and not 1 = 2, so italic is faked with a skew
        // of -0.25.
        val fake = oldStyle and typeface.getStyle().inv()
        if (fake and Typeface.BOLD != 0) {
            paint.setFakeBoldText(true)
        }
        if (fake and Typeface.ITALIC != 0) {
            paint.setTextSkewX(0.25f * -1)
        }
        paint.setTypeface(typeface)
    }

    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p, typeface)
    }
}
