package dialogs

import android.content.Context
import androidx.appcompat.widget.AppCompatEditText
import validation.TextValidator

/** An edit text whose content is checked by [validators]. */
class ValidatedEditText(context: Context, val validators: List<TextValidator>) : AppCompatEditText(context) {
    fun isValid(): Boolean {
        val current: CharSequence = text ?: ""
        return validators.all { it.isValid(current, current.isEmpty()) }
    }
}
