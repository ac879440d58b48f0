/*
 * Presents a screen with current and new password fields and a submit button, and sends a change
 * request through the account API. Text watchers first set each field's error, then a shared
 * watcher enables the button only when both fields are non-blank and error-free. The button and
 * the keyboard action both run submit, which shows progress, calls the API on an IO thread and
 * handles the reply on the main thread. On success it hides the keyboard, stores the new
 * credentials with SmartLock when possible, then finishes the activity; on failure it shows a
 * message and stops the progress.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import events.EditionChangedEvent
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import app.resources.ColorRes
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import smartlock.SmartLock
import smartlock.SmartLockHelper
import util.DisplayUtils
import util.ViewUtils
import util.subscribeIo
import util.observeMain as toMain

class UpdatePasswordView(private val activity: FlipboardActivity) : GenericActivity.Presenter {
  @SuppressLint("InflateParams")
  override val view: View = LayoutInflater.from(activity).inflate(LayoutRes.update_password, null)
  override val title: String = activity.getString(StringRes.update_password)
  override val pageId = "update_password"
  private val existingPasswordLayout: TextInputLayout = view.findViewById(IdRes.update_password_existing_input_layout)
  private val existingPasswordEditText: EditText = view.findViewById(IdRes.update_password_existing)
  private val newPasswordLayout: TextInputLayout = view.findViewById(IdRes.update_password_new_input_layout)
  private val newPasswordEditText: EditText = view.findViewById(IdRes.update_password_new)
  private val submitButton: IconButton = view.findViewById(IdRes.update_password_button)
  /**
   * These four colors are resolved once here and reused by setSubmitEnabled on every text change.
   */
  private val disabledBackgroundTint = ViewUtils.getColor(activity, ColorRes.button_disabled_background)
  private val enabledBackgroundTint = ViewUtils.getColor(activity, ColorRes.button_enabled_background)
  private val enabledTextColor = ViewUtils.getColor(activity, ColorRes.button_enabled_text)
  private val disabledTextColor = ViewUtils.getColor(activity, ColorRes.button_disabled_text)
  /**
   * Null when SmartLock is unavailable, in which case success finishes the activity without saving
   * credentials.
   */
  private val smartLockHelper = if (SmartLock.isAvailable(activity)) SmartLockHelper(activity) else null

  /**
   * Forwards results so the helper can finish any SmartLock flow it started.
   */
  override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    smartLockHelper?.onActivityResult(requestCode, resultCode, intent)
  }

  private fun submit() {
    // Guards against starting a second request, including from the keyboard path, which does not
    // check the enabled state.
    if (submitButton.isClickable) {
      submitButton.startProgress(activity.getString(StringRes.updating_password))
      // Captured before the async call so the value saved to SmartLock is the one that was sent.
      val newPassword = newPasswordEditText.text.toString()
      FlipboardManager.instance.api.accountApi.changePassword(existingPasswordEditText.text.toString(), newPassword)
          .subscribeIo()
          .toMain()
          .doOnNext { response: FlipboardBaseResponse ->
            if (response.success) {
              DisplayUtils.hideSoftKeyboard(activity)

              val flipboardAccount = FlipboardManager.instance.accountManager.getAccount("flipboard")
              val screenName = flipboardAccount?.screenName
              // Local copies give stable non-null values for use inside the callbacks.
              val smartLockHelper = smartLockHelper
              if (flipboardAccount != null && screenName != null && smartLockHelper != null) {
                smartLockHelper.load(screenName) { success ->
                  val savedSmartLockAccountName = if (success) flipboardAccount.screenName else flipboardAccount.username
                  // The activity finishes only from this callback, after the save completes.
                  smartLockHelper.save(activity, savedSmartLockAccountName, newPassword, 129) {
                    activity.finish()
                  }
                }
              } else {
                activity.finish()
              }
            } else {
              // Not being logged in takes precedence; a blank server message falls back to the
              // generic error string.
              val errorMessage = when {
                !FlipboardManager.instance.userState.isLoggedIn -> activity.getString(StringRes.not_logged_in_error)
                response.errormessage.isNullOrBlank() -> activity.getString(StringRes.update_password_error)
                else -> response.errormessage
              }
              activity.messenger.show(errorMessage)
              submitButton.stopProgress()
            }
          }
          .doOnError {
            // A stream error only restores the button, without showing any message.
            submitButton.stopProgress()
          }
          .subscribe(EditionChangedEvent())
    }
  }

  /**
   * Enabled state and colors change together so the button never looks active while disabled.
   */
  private fun setSubmitEnabled(enabled: Boolean) {
    submitButton.isEnabled = enabled
    if (enabled) {
      submitButton.setTextColor(enabledTextColor)
      submitButton.setBackgroundTintColor(enabledBackgroundTint)
    } else {
      submitButton.setTextColor(disabledTextColor)
      submitButton.setBackgroundTintColor(disabledBackgroundTint)
    }
  }

  init {
    val reasonRequired: String = activity.getString(StringRes.account_reason_required)
    val passwordTooShort: String = activity.getString(StringRes.password_too_short, AppConfig.instance.passwordMinLength)
    existingPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        val t = s.toString()
        existingPasswordLayout.error = if (t.isBlank()) reasonRequired else null
      }
    })
    newPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        val t = s.toString()
        // With a minimum length of 6, "abc" gets the too-short error, "abcdef" clears it and "   "
        // gets the required error.
        newPasswordLayout.error = when {
          t.isBlank() -> reasonRequired
          t.length < AppConfig.instance.passwordMinLength -> passwordTooShort
          else -> null
        }
      }
    })
    // Registered after the error watchers, so the layouts' errors are already updated when this
    // reads them.
    val enableWatcher = object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        val currentPasswordBlank = existingPasswordEditText.text.isBlank()
        val newPasswordBlank = newPasswordEditText.text.isBlank()
        val enabled = !(currentPasswordBlank || newPasswordBlank) && existingPasswordLayout.error == null && newPasswordLayout.error == null
        setSubmitEnabled(enabled)
      }
    }
    existingPasswordEditText.addTextChangedListener(enableWatcher)
    newPasswordEditText.addTextChangedListener(enableWatcher)
    val editorListener = TextView.OnEditorActionListener { _: TextView, actionId: Int, event: KeyEvent? ->
              val enterPressed = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
              val handled = (actionId == EditorInfo.IME_ACTION_DONE || enterPressed)
                      && existingPasswordLayout.error == null && newPasswordLayout.error == null
              if (handled) {
                submit()
              }
              handled
            }
    existingPasswordEditText.setOnEditorActionListener(editorListener)
    newPasswordEditText.setOnEditorActionListener(editorListener)

    submitButton.setOnClickListener {
      submit()
    }
    // Starts disabled because both fields begin empty.
    setSubmitEnabled(false)
  }
}
