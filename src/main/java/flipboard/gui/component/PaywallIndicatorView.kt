package flipboard.gui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * The label shown on items that are behind a paywall.
 */
class PaywallIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {
    private val defaultTextColors = textColors

    /** True when drawn over an image: the label is then white. */
    var overlay: Boolean = false
        set(value) {
            field = value
            if (value) setTextColor(Color.WHITE) else setTextColor(defaultTextColors)
        }

    fun setUseSmallVariant(small: Boolean) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (small) 10f else 12f)
    }

    /** Back to the plain label, for a recycled row. */
    fun reset() {
        overlay = false
        setUseSmallVariant(false)
    }
}
