/*
 * A text field for choosing a username that validates each change locally and shows helper text in
 * gray or red. Well-formed names that cannot yet be accepted are sent to the server's availability
 * check. The last matching response is kept in checkResponse so that validate can report the name
 * as taken or available. The result is stored in valid, and callers learn of changes through
 * onStateChanged, which must be set before allowEmptyInput is assigned because that setter calls
 * it without a check.
 */
package flipboard.gui

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.regex.Pattern
import res.R

class UsernameEditText(context: Context, attrs: AttributeSet?) : FLEditText(context, attrs) {
    /**
     * Lazy, so each color is resolved only the first time a helper text needs it.
     */
    private val colorGray: Int by lazy { ContextCompat.getColor(getContext(), R.color.gray_medium) }
    private val colorRed: Int by lazy { ContextCompat.getColor(getContext(), R.color.status_error) }

    var allowEmptyInput = false
        set(allowEmptyInput) {
            field = allowEmptyInput
            validate()
            onStateChanged()
        }

    /**
     * Called when the valid state has potentially changed.
     */
    lateinit var onStateChanged: () -> Unit

    private var checkResponse: CheckUsernameResponse? = null

    private var valid = false

    init {
        addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) = onTextChanged()
        })
    }

    /** Checks the new text; a well-formed name that is not the user's own is then checked for availability on the server. */
    private fun onTextChanged() {
        val username = text.toString()
        // A server request goes out only when local validation fails, the text matches the
        // pattern, and the response already held is not for this exact text, so retyping a name
        // that was already checked reuses the stored answer.
        if (!validate() && isValidUsername(username) && username != checkResponse?.username) {
            FlipboardManager.instance.flapClient.client.checkUsername(username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.success && response.username == text.toString()) {
                        checkResponse = response
                        validate()
                        onStateChanged()
                    }
                }, {})
        }
        // onStateChanged is lateinit, and this check lets text changes made before it is set pass
        // without calling it.
        if (::onStateChanged.isInitialized) onStateChanged()
    }

    private fun showHelper(valid: Boolean, @StringRes helperTextResId: Int, @ColorInt helperColor: Int? = null) {
        helperText = context.getString(helperTextResId)
        // An explicit color takes priority; otherwise a valid state shows gray and an invalid one
        // shows red.
        helperTextColor = helperColor ?: if (valid) colorGray else colorRed
    }

    override fun validate(): Boolean {
        val username = text.toString()
        // The local copy lets the compiler smart-cast at the availability check: reaching that
        // branch means username equals checkResponse?.username, and since username is never null,
        // the response cannot be null there.
        val checkResponse = checkResponse
        // The rules are checked in order and the first match wins. The user's own flipboard
        // username counts as valid without a server check. For example, "ab" is too short, and
        // "abc!" has an allowed length but fails the pattern.
        valid = if (username == FlipboardManager.instance.user.usernameForService("flipboard")) {
            showHelper(true, R.string.username_flipboard)
            true
        } else if (username.isEmpty()) {
            if (!allowEmptyInput) {
                showHelper(false, R.string.username_invalid_empty)
                false
            } else {
                showHelper(true, R.string.username_empty)
                true
            }
        } else if (username.length < 3) {
            showHelper(false, R.string.username_too_short)
            false
        } else if (username.length > 15) {
            showHelper(false, R.string.username_too_long)
            false
        } else if (!isValidUsername(username)) {
            showHelper(false, R.string.username_invalid_chars)
            false
        } else if (username != checkResponse?.username) {
            /* Show a gray helper until the availability response
               matches the current text. */
            showHelper(false, R.string.username_blank, colorGray)
            false
        } else if (!checkResponse.available) {
            showHelper(false, R.string.username_taken)
            false
        } else {
            showHelper(true, R.string.username_available)
            true
        }
        return valid
    }

    companion object {
        /**
         * matches() requires the whole text to be 3 to 15 letters, digits or underscores; the
         * partial pattern allows 1 to 15 of the same characters.
         */
        private val usernamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")!!
        val partialUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")!!

        /**
         * @return true if text has all required properties of a valid
         * username, false if not.
         */
        private fun isValidUsername(username: CharSequence): Boolean = !username.isBlank() && usernamePattern.matcher(username).matches()
    }
}
