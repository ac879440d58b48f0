package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** A text view for text that doesn't change once laid out (titles, source names). */
open class FLStaticTextView : FLTextView {
    // made in code it has no attributes to read: FLTextView's own constructor for that
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setTextColorResource(colorRes: Int) = setTextColor(androidx.core.content.ContextCompat.getColorStateList(context, colorRes))

    fun setLineSpacingMultiplier(multiplier: Float) = setLineSpacing(lineSpacingExtra, multiplier)

    fun setTextSize(unit: Int, size: Int) = setTextSize(unit, size.toFloat())
}
