package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

/**
 * An icon drawn in a single color that can be changed, e.g. for an inverted (dark) background.
 */
class FLChameleonImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    /** Draws the icon in the color [colorResId]. */
    fun setDefaultColorResource(colorResId: Int) {
        setColorFilter(ContextCompat.getColor(context, colorResId))
    }
}
