package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An edit text of the app, with the app's font.
 */
open class FLEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr), FLTextView2 {
    init {
        if (!isInEditMode) {
            util.DisplayUtils.applyFontToPaint(context, paint)
        }
    }
}
