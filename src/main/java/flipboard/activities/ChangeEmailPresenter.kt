/*
 * Drives a change-email screen: it inflates its own layout, checks the new address and the
 * password as the user types, and enables the submit button only when both fields pass. Submitting
 * sends the new email and password through the user API on an IO thread and handles the reply on
 * the main thread. On success it refreshes the stored services and, where the sign-in feature is
 * available, moves a saved credential from the old address to the new one before finishing the
 * activity. On failure it shows a message and hides the progress state.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.resources.ColorR
import app.resources.IdR
import app.resources.LayoutR
import app.resources.StringR
import com.google.android.material.textfield.TextInputLayout
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import events.EditionChangedEvent
import smartlock.SmartLock as SignInFeature
import smartlock.SmartLockHelper as SignInHelper
import util.observeOnMain
import util.subscribeOnIo
import util.DisplayUtils
import util.ViewUtils

class ChangeEmailPresenter(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    override val title = activity.getString(StringR.change_email)
    override val pageId = "change_email"

    @SuppressLint("InflateParams")
    override val view = LayoutInflater.from(activity).inflate(LayoutR.change_email, null)

    private val currentEmailView = view.findViewById<TextView>(IdR.change_email_current)
    private val newEmailLayout = view.findViewById<TextInputLayout>(IdR.change_email_new_input_layout)
    private val newEmailEditText = view.findViewById<TextView>(IdR.change_email_new)
    private val passwordLayout = view.findViewById<TextInputLayout>(IdR.change_email_password_input_layout)
    private val passwordEditText = view.findViewById<TextView>(IdR.change_email_password)
    private val changeEmailButton = view.findViewById<IconButton>(IdR.change_email_button)

    private val disabledTintColor = ViewUtils.getColor(activity, ColorR.button_disabled_background)
    private val enabledTintColor = ViewUtils.getColor(activity, ColorR.button_enabled_background)
    private val enabledTextColor = ViewUtils.getColor(activity, ColorR.button_enabled_text)
    private val disabledTextColor = ViewUtils.getColor(activity, ColorR.button_disabled_text)

    /**
     * Null when the sign-in feature is unavailable; each later use either checks for null or is
     * skipped.
     */
    private val signInHelper = if (SignInFeature.isAvailable(activity)) SignInHelper(activity) else null
    /**
     * Read once at construction and reused for display, the same-address check and the credential
     * lookup.
     */
    private val currentEmail = FlipboardManager.instance.userService.getAccount("flipboard")?.email

    init {
        currentEmailView.text = currentEmail

        val requiredMessage = activity.getString(StringR.account_reason_required)
        val invalidMessage = activity.getString(StringR.account_reason_invalid_email)
        newEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val email = s.toString()
                // A blank field gives the required message; a non-email string such as "abc", or
                // the unchanged current address, gives the invalid one.
                newEmailLayout.error = if (email.isBlank()) {
                    requiredMessage
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    invalidMessage
                } else if (email == currentEmail) {
                    invalidMessage
                } else {
                    null
                }
            }
        })

        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()
                passwordLayout.error = if (password.isBlank()) {
                    requiredMessage
                } else {
                    null
                }
            }
        })

        // Registered after the per-field validators, so for the same edit it reads the errors they
        // have just set; the blank checks keep the button off while no error has been set yet.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val isValid = !newEmailEditText.text.isBlank() && !passwordEditText.text.isBlank()
                updateButtonState(isValid && newEmailLayout.error == null && passwordLayout.error == null)
            }
        }
        newEmailEditText.addTextChangedListener(textWatcher)
        passwordEditText.addTextChangedListener(textWatcher)

        newEmailEditText.setOnEditorActionListener { view, actionId, event -> onEditorAction(view, actionId, event) }
        passwordEditText.setOnEditorActionListener { view, actionId, event -> onEditorAction(view, actionId, event) }
        changeEmailButton.setOnClickListener { onButtonClick(it) }

        // Starts disabled, since no watcher has fired yet and both fields are empty.
        updateButtonState(false)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards results so the sign-in helper can complete its work; does nothing when the
        // feature is unavailable.
        signInHelper?.onActivityResult(requestCode, resultCode, data)
    }

    private fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        val isValid = !newEmailEditText.text.isBlank() && !passwordEditText.text.isBlank()
        val passesValidation = newEmailLayout.error == null && passwordLayout.error == null
        // Accepts either the Done action or an Enter key; returning false for anything else leaves
        // the event to default handling.
        val isSubmitAction = actionId == EditorInfo.IME_ACTION_DONE || keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER
        val canSubmit = isValid && passesValidation && isSubmitAction
        if (canSubmit) {
            submit()
        }
        return canSubmit
    }

    private fun onButtonClick(button: View) {
        submit()
    }

    private fun submit() {
        if (!changeEmailButton.isClickable) {
            // Skip when the button does not accept clicks
            return
        }
        DisplayUtils.hideSoftKeyboard(activity)
        // Progress stays on until a failure hides it or the activity finishes.
        changeEmailButton.showProgress(activity.getString(StringR.change_email_in_progress))
        // Captured here so handleResponse can save it together with the new address.
        val password = passwordEditText.text.toString()
        FlipboardManager.instance.apiClient.userApi.updateAccount(newEmailEditText.text.toString(), password)
                .subscribeOnIo().observeOnMain()
                .doOnNext { handleResponse(password, it) }
                .doOnError { onSubmitError(it) }
                .subscribe(EditionChangedEvent())
    }

    private fun handleResponse(password: String, response: UserInfo) {
        if (response.success) {
            val flipboard = FlipboardManager.instance
            flipboard.userService.updateServices(response.myServices)
            val newEmail = flipboard.userService.getAccount("flipboard")?.email

            val hasSignInFeature = signInHelper != null
            val hasCurrentEmail = currentEmail != null && !currentEmail.isBlank()
            val hasNewEmail = newEmail != null && !newEmail.isBlank()
            // Without the feature or without either address there is no credential to move, so the
            // activity closes at once.
            if (!hasSignInFeature || !hasCurrentEmail || !hasNewEmail) {
                activity.finish()
                return
            }

            // Looks up a saved credential for the old address; if found, it is saved under the new
            // address with FinishActivityAction as the callback, otherwise the activity closes
            // straight away.
            signInHelper!!.load(currentEmail!!) { found ->
                if (found) {
                    signInHelper.save(activity, newEmail!!, password, 3000, FinishActivityAction(activity))
                } else {
                    activity.finish()
                }
            }
        } else {
            val errorMessage = response.errormessage
            // Being offline takes priority over any server text; a null or blank server message
            // falls back to the generic failure string.
            val message: String = if (!FlipboardManager.instance.connectivity.isConnected) {
                activity.getString(StringR.network_unavailable)
            } else if (errorMessage == null || errorMessage.isBlank()) {
                activity.getString(StringR.change_email_failed)
            } else {
                errorMessage
            }
            activity.messenger.show(message)
            // Hiding progress lets the user edit the fields and retry.
            changeEmailButton.hideProgress()
        }
    }

    private fun onSubmitError(error: Throwable) {
        // Only restores the button; no message is shown for a thrown error.
        changeEmailButton.hideProgress()
    }

    private fun updateButtonState(enabled: Boolean) {
        // The enabled state and both colors are set together so the look matches whether the
        // button works.
        changeEmailButton.isEnabled = enabled
        if (enabled) {
            changeEmailButton.setTextColor(enabledTextColor)
            changeEmailButton.setBackgroundTintColor(enabledTintColor)
        } else {
            changeEmailButton.setTextColor(disabledTextColor)
            changeEmailButton.setBackgroundTintColor(disabledTintColor)
        }
    }

    /**
     * Passed as the callback to save; invoking it finishes the activity.
     */
    private class FinishActivityAction(private val activity: FlipboardActivity) : () -> Unit {
        override fun invoke() {
            activity.finish()
        }
    }
}
