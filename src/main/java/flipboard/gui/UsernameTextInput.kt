package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/** The field of a username: a [UsernameEditText] with its helper text underneath. */
class UsernameTextInput(context: Context, attrs: AttributeSet?) : TextInputLayout(context, attrs) {
    private val usernameEditText: UsernameEditText get() = editText as UsernameEditText

    /** Whether the username is one that can be saved (well formed, and the user's own or available). */
    val hasValidInput: Boolean get() = usernameEditText.validate()

    /** Calls [onStateChanged] now and whenever the username may have become valid or invalid. */
    fun setOnStateChanged(onStateChanged: () -> Unit) {
        usernameEditText.onStateChanged = onStateChanged
        onStateChanged()
    }
}
