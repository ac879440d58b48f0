/*
 * Edits the signed-in user's "flipboard" account: name, username, bio, avatar and private-profile
 * setting. Text watchers and the username input's state callback call updateSaveButtonState, which
 * enables the save button only when every field passes its check. Saving sends the trimmed values
 * through updateAccountProfile while a progress dialog shows. On success the local account is
 * updated and the screen closes; on failure the user sees an error. The privacy switch works on
 * its own through PrivacyToggler, apart from the save button.
 */
package flipboard.activities

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.resources.R
import app.ui.bindToActivity
import com.google.android.material.textfield.TextInputLayout
import dialog.ProgressDialog
import flipboard.gui.AvatarPicker
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bind
import flipboard.gui.bindInteger
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.PrivacyToggler
import flipboard.util.IntentFactory
import reactive.ObserverAdapter
import util.applySchedulers
import util.findColorByAttr
import util.getColorCompat

class UpdateAccountActivity : FlipboardActivity() {
    private val nameEditText by bind<EditText>(R.id.update_account_name)
    private val usernameEditText by bind<EditText>(R.id.update_account_username)
    private val bioEditText by bind<EditText>(R.id.update_account_bio)
    private val nameTextInput by bind<TextInputLayout>(R.id.update_account_name_text_input)
    private val usernameTextInput by bind<UsernameTextInput>(R.id.update_account_username_text_input)
    private val bioTextInput by bind<TextInputLayout>(R.id.update_account_bio_text_input)
    private val privateToggleContainer by bind<View>(R.id.update_account_private_container)
    private val privateToggleSwitch by bind<CompoundButton>(R.id.update_account_private_switch)
    private val actionBarButton by bind<TextView>(R.id.action_bar_button)
    private val maxNameLength by bindInteger(R.integer.name_length_max)
    private val maxBioLength by bindInteger(R.integer.bio_length_max)

    private lateinit var avatarChooserComponent: AvatarPicker

    override val screenName get() = "account_update"

    /**
     * An empty bio is accepted; only text longer than the bound maximum is rejected.
     */
    private fun validateBio(): Boolean {
        return if (bioEditText.text.length > maxBioLength) {
            bioTextInput.error = getString(R.string.settings_account_length_warning)
            false
        } else {
            bioTextInput.error = null
            true
        }
    }

    /**
     * The name must be 1 to maxName characters long, e.g. with a maximum of 40, both 0 and 41
     * characters fail, each with its own message.
     */
    private fun validateName(): Boolean {
        val length = nameEditText.text.length
        return if (length == 0) {
            nameTextInput.error = getString(R.string.settings_account_name_warning)
            false
        } else if (length > maxNameLength) {
            nameTextInput.error = getString(R.string.settings_account_length_warning)
            false
        } else {
            nameTextInput.error = null
            true
        }
    }

    fun updateSaveButtonState() {
        // && short-circuits, so while the name is invalid, validateBio is not run and the bio
        // field's error text is not refreshed on that pass.
        val isSaveable = validateName() && validateBio() && usernameTextInput.hasValidInput
        actionBarButton.isEnabled = isSaveable
        actionBarButton.setTextColor(if (isSaveable) findColorByAttr(R.attr.activeTextColor) else getColorCompat(R.color.status_bar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skip rendering if the activity is already finishing
        if (isFinishing) {
            return
        }

        // The bound views come from this layout, so they are only touched after this call.
        setContentView(R.layout.action_bar_activity_update_account)

        // The stored value is set before the listener is attached, so filling in the switch does
        // not start a privacy change.
        privateToggleSwitch.isChecked = (FlipboardManager.instance.user.privateProfile)
        privateToggleSwitch.setOnCheckedChangeListener { toggle, checked ->
            // a failed change puts the switch back while it is disabled: that is no new change
            if (!toggle.isEnabled) return@setOnCheckedChangeListener
            // onEnabling disables the switch and its row while the change is in progress, and
            // onComplete enables them again. onDisabling flips the switch back, which is why the
            // listener above ignores changes while the switch is disabled.
            PrivacyToggler.togglePrivateProfile(
                    this,
                    checked,
                    onEnabling = {
                        privateToggleContainer.isEnabled = false
                        privateToggleSwitch.isEnabled = false
                    },
                    onComplete = {
                        privateToggleContainer.isEnabled = true
                        privateToggleSwitch.isEnabled = true
                    },
                    onDisabling = { privateToggleSwitch.toggle() })
        }

        actionBarButton.setOnClickListener { saveAccount() }

        // Tapping anywhere on the row flips the switch, which runs the same listener as tapping
        // the switch itself.
        privateToggleContainer.setOnClickListener { privateToggleSwitch.toggle() }

        // Without a "flipboard" account the screen closes before the avatar and text fields are
        // set up. The switch and save listeners are already attached at this point.
        val account = FlipboardManager.instance.user.getAccount("flipboard") ?: run {
            finish()
            return
        }

        val avatarChooser = findViewById<TextView>(R.id.update_account_avatar_subtitle)
        avatarChooser.paint?.isUnderlineText = true

        val portrait = findViewById<ImageView>(R.id.update_account_avatar)

        avatarChooserComponent = AvatarPicker(this, portrait, avatarChooser)
        // The initial text is set before the watcher is added, so filling in the field does not
        // run validation.
        nameEditText.setText(account.getName())
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                updateSaveButtonState()
            }
        })

        usernameEditText.setText(account.getUsername())

        usernameTextInput.setOnStateChanged { updateSaveButtonState() }

        val userSectionLink = account.getUserSectionLink()
        bioEditText.setText(userSectionLink.getDescription())

        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                updateSaveButtonState()
            }
        })

        findViewById<View>(R.id.update_account_help).setOnClickListener { onAccountHelpClicked(it) }
    }

    private fun saveAccount() {
        // In read-only mode, save does nothing: no dialog appears and no request is sent.
        if (FlipboardManager.instance.isReadOnly()) {
            return
        }

        val fullName = nameEditText.text.toString().trim()
        val username = usernameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl

        // Cancelling only dismisses the dialog; the request keeps running, and its success or
        // error callback still fires.
        val progress = ProgressDialog(this, R.string.settings_account_saving).apply {
            setOnCancelListener(::onProgressCancel)
            showDialogSafely(this)
        }
        FlipboardManager.instance.updateAccountProfile(fullName, avatarUrl, bio, username)
                .applySchedulers()
                .doOnComplete { onSaveSuccess(progress, username, fullName, bio, avatarUrl) }
                .doOnError { onSaveFailure(progress, it) }
                .bindToActivity(this)
                .subscribe(ObserverAdapter())
    }

    private fun onSaveSuccess(
            progress: ProgressDialog,
            username: String,
            fullName: String,
            bio: String,
            avatarUrl: String?) {

        // The local account is changed only after the server accepts the update. If the account is
        // gone by then, the copy is skipped, but the screen still closes.
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        if (account != null) {
            account.setUsername(username)
            account.setName(fullName)
            account.getUserSectionLink().setDescription(bio)
            account.setAvatarUrl(avatarUrl)
        }

        dismissDialogSafely(progress)
        finish()
        onAfterBack()
    }

    private fun onSaveFailure(progress: ProgressDialog, throwable: Throwable) {
        dismissDialogSafely(progress)

        // The message depends on connectivity at the moment of failure; the throwable itself is
        // not shown.
        val messageResId = if (FlipboardManager.instance.networkManager.isConnected) {
            R.string.settings_saving_account_failed_title
        } else {
            R.string.settings_no_internet
        }
        messenger.showError(getString(messageResId))
    }

    private fun onProgressCancel(dialog: DialogInterface) {
        dismissDialogSafely(dialog)
    }

    private fun onAccountHelpClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        val url = FlipboardManager.instance.appendUrlParameters(AppConfig.get().accountHelpURLString)
        IntentFactory.openUrl(this, null, url, "profile")
    }
}
