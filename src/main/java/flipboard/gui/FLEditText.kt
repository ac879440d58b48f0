package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputLayout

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

    /** The text under the field, shown by the TextInputLayout that holds it, and its colour. */
    var helperText: CharSequence?
        get() = textInputLayout?.helperText
        set(value) {
            textInputLayout?.helperText = value
        }

    var helperTextColor: Int = 0
        set(value) {
            field = value
            textInputLayout?.setHelperTextColor(ColorStateList.valueOf(value))
        }

    private val textInputLayout: TextInputLayout?
        get() = generateSequence(parent) { it.parent }.firstOrNull { it is TextInputLayout } as TextInputLayout?

    /** Checks the text, shows what is wrong with it, and tells whether it is valid. */
    open fun validate(): Boolean = true
}
