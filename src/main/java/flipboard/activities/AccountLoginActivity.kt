/*
 * Runs one login or sign-up attempt per submit. onCreate wires the view model and the buttons,
 * showMode relabels the screen for the current mode, and submit validates the fields before
 * calling either the account-creation request or the sign-in request. Both requests end in
 * onAnswer on the main thread, which either reports the error or signs the user in and hands over
 * to ConfirmAccountAction. When the view model's step reaches DETAILS_INPUT, the screen closes
 * with RESULT_OK, and launch turns that into a successful LoginResult for the caller.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import app.R
import com.flipboard.branch.BranchRepository
import com.google.android.material.textfield.TextInputLayout
import flipboard.model.UserInfo
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import login.LoginResult

/**
 * The login / sign-up screen. Callers start it with [startLogin] or [start] and get a [LoginResult] back.
 * Signing in takes an email or a username and the password (FlapService.loginXAuth); creating an account
 * takes a name, an email and a password (ContentApi.connectAccount). The user the server answers with becomes
 * FlipboardManager's user.
 */
class AccountLoginActivity : AccountLoginActivityBase() {

    override val screenName: String get() = "account_login"

    /** Keeps the login flow's state; reads the Branch link the user came from. */
    class AccountLoginViewModel(private val branchRepository: BranchRepository) : ActivityViewModel() {
        /**
         * The step starts at EMAIL_INPUT, and because it lives in the view model it keeps its
         * value when the activity is recreated.
         */
        val step = MutableLiveData(SignInStep.EMAIL_INPUT)
        var signUp = false

        /** Goes on to the next step of the flow. */
        fun continueFlow() {
            // Moves to the step whose index is one higher, for example from index 0 to index 1. If
            // no such step exists it falls back to DETAILS_INPUT, which the observer in onCreate
            // treats as finished.
            step.value = SignInStep.values().firstOrNull { it.index == step.value!!.index + 1 } ?: SignInStep.DETAILS_INPUT
        }
    }

    private lateinit var model: AccountLoginViewModel
    private lateinit var nameLayout: TextInputLayout
    private lateinit var emailLayout: TextInputLayout
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var submitButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = viewModel(this)
        // This is set on every creation, and a missing extra becomes "unknown".
        model.navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        // The mode is read from the intent only on first creation, so a mode the user toggled
        // before a recreation is kept.
        if (savedInstanceState == null) model.signUp = intent.getBooleanExtra("extra_start_with_sign_up", false)
        setContentView(R.layout.account_login)
        nameLayout = findViewById(R.id.account_login_name_layout)
        emailLayout = findViewById(R.id.account_login_email_layout)
        passwordLayout = findViewById(R.id.account_login_password_layout)
        submitButton = findViewById(R.id.account_login_submit)
        submitButton.setOnClickListener { submit() }
        findViewById<View>(R.id.account_login_switch).setOnClickListener {
            // Toggling only relabels the screen; errors left from the last validation stay until
            // the next submit.
            model.signUp = !model.signUp
            showMode()
        }
        showMode()
        // LiveData replays the current step when the activity starts, so a recreated screen whose
        // step is already DETAILS_INPUT closes at once.
        model.step.observe(this) { step ->
            if (step == SignInStep.DETAILS_INPUT) finishLogin(this, true)
        }
    }

    private fun showMode() {
        val signUp = model.signUp
        findViewById<TextView>(R.id.account_login_title).setText(if (signUp) R.string.create_account else R.string.sign_in)
        nameLayout.visibility = if (signUp) View.VISIBLE else View.GONE
        emailLayout.hint = getString(if (signUp) R.string.email else R.string.email_or_username)
        submitButton.setText(if (signUp) R.string.create_account else R.string.sign_in)
        findViewById<Button>(R.id.account_login_switch).setText(if (signUp) R.string.sign_in_instead else R.string.create_account_instead)
    }

    /**
     * Returns the trimmed text; the !! throws if the layout has no edit text.
     */
    private fun text(layout: TextInputLayout) = layout.editText!!.text.toString().trim()

    /** Checks the fields, showing each field's message on it; true when all are good. */
    private fun validate(): Boolean {
        val required = getString(R.string.account_reason_required)
        val invalidEmail = getString(R.string.account_reason_invalid_email)
        val email = text(emailLayout)
        // The name is checked only in sign-up mode, so in sign-in mode its error is always
        // cleared.
        nameLayout.error = if (model.signUp && !NotBlankValidator(text(nameLayout))) required else null
        // The order matters: a blank field reports "required" before any format check. Sign-up
        // needs EmailValidator to accept the text, while sign-in accepts it if either
        // NoAtSignValidator or EmailValidator does.
        emailLayout.error = when {
            !NotBlankValidator(email) -> required
            model.signUp && !EmailValidator(email) -> invalidEmail
            !model.signUp && !NoAtSignValidator(email) && !EmailValidator(email) -> invalidEmail
            else -> null
        }
        // The password is not trimmed, here or in submit, so it is checked and sent exactly as
        // typed.
        passwordLayout.error = if (!NotBlankValidator(passwordLayout.editText!!.text.toString())) required else null
        return nameLayout.error == null && emailLayout.error == null && passwordLayout.error == null
    }

    private fun submit() {
        if (!validate()) return
        // Blocks repeated submits until onAnswer turns the button back on, after either success or
        // failure.
        submitButton.isEnabled = false
        val email = text(emailLayout)
        val password = passwordLayout.editText!!.text.toString()
        if (model.signUp) {
            // The request runs on the io scheduler and answers on the main thread; success and
            // error both reach onAnswer with created set to true.
            FlipboardManager.instance.flapClient.client.connectAccount(email, text(nameLayout), password, null, model.navFrom, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onAnswer(it, true, null) }, { onAnswer(null, true, it.message) })
        } else {
            val mgr = FlipboardManager.instance
            // Both listener methods post to mainHandler, so onAnswer, which touches views, runs on
            // the main thread.
            mgr.flapService.loginXAuth(mgr.user, mgr.getConfigService("flipboard"), email, password, object : FlapService.LoginListener() {
                override fun onSuccess(result: UserInfo) {
                    mainHandler.post { onAnswer(result, false, null) }
                }

                override fun onError(statusCode: Int, error: Int, errorMessage: String) {
                    mainHandler.post { onAnswer(null, false, errorMessage) }
                }
            })
        }
    }

    private fun onAnswer(userInfo: UserInfo?, created: Boolean, errorMessage: String?) {
        submitButton.isEnabled = true
        // A null answer, or one whose success is false, counts as a failure. The server's
        // errormessage is preferred over the transport error, and a blank result falls back to
        // login_failed.
        val info = userInfo?.get()
        if (info == null || !info.success) {
            val message = info?.errormessage ?: errorMessage
            messenger.showError(if (message.isNullOrBlank()) getString(R.string.login_failed) else message)
            return
        }
        // Signs the user in before ConfirmAccountAction runs.
        FlipboardManager.instance.loginUser(info)
        // a signed-in account is done; a created one still has its profile details to give
        ConfirmAccountAction(!created, this)()
    }

    companion object {
        /**
         * The default request code for both start functions.
         */
        private const val REQUEST_CODE_LOGIN = 7734

        /** Starts the login flow for acting on [item] (a topic, a feed); [onResult] gets the outcome. */
        @JvmStatic
        @JvmName("startLoginOrSignUp")
        fun startLogin(
            activity: FlipboardActivity,
            navFrom: String?,
            item: TypedNamedItem? = null,
            startWithSignUp: Boolean = false,
            skipAnimation: Boolean = false,
            fromBriefing: Boolean = false,
            fromOnboarding: Boolean = false,
            returnResult: Boolean = false,
            requestCode: Int = REQUEST_CODE_LOGIN,
            onResult: (LoginResult) -> Unit,
        ) {
            val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra("extra_nav_from", navFrom)
                .putExtra("extra_from_onboarding", fromOnboarding)
                .putExtra("extra_start_with_sign_up", startWithSignUp)
                .putExtra("extra_from_briefing", fromBriefing)
                .putExtra("extra_return_result", returnResult)
            // The item's type and name are added only when an item is given.
            item?.let {
                intent.putExtra("extra_item_type", it.type)
                intent.putExtra("extra_item_name", it.name)
            }
            launch(activity, intent, requestCode, onResult)
            // Called right after starting the activity, so that this start's transition is the one
            // suppressed.
            if (skipAnimation) activity.overridePendingTransition(0, 0)
        }

        /** [startLogin] as the Java screens call it: their fourth argument is [loginFirst], sign in rather than create an account. */
        @JvmStatic
        @JvmName("startLogin")
        fun startLoginFromJava(activity: FlipboardActivity, navFrom: String?, item: TypedNamedItem?, loginFirst: Boolean,
                               skipAnimation: Boolean, fromBriefing: Boolean, fromOnboarding: Boolean, returnResult: Boolean,
                               requestCode: Int, onResult: (LoginResult) -> Unit) =
            startLogin(activity, navFrom, item, !loginFirst, skipAnimation, fromBriefing, fromOnboarding, returnResult, requestCode, onResult)

        /** Starts the login flow; with [finishOnCancel] the screen closes when the user backs out. */
        @JvmStatic
        fun start(
            activity: FlipboardActivity,
            navFrom: String,
            finishOnCancel: Boolean = true,
            requestCode: Int = REQUEST_CODE_LOGIN,
            onResult: (LoginResult) -> Unit,
        ) {
            // No sign-up extra is set here, so the screen opens in sign-in mode.
            val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra("extra_nav_from", navFrom)
                .putExtra("extra_finish_on_cancel", finishOnCancel)
            launch(activity, intent, requestCode, onResult)
        }

        private fun launch(activity: FlipboardActivity, intent: Intent, requestCode: Int, onResult: (LoginResult) -> Unit) {
            // Any result code other than RESULT_OK, including the RESULT_CANCELED from a back-out,
            // gives an unsuccessful LoginResult.
            activity.startActivityForResultWithCallback(intent, requestCode) { _, resultCode, _ ->
                onResult(LoginResult(resultCode == Activity.RESULT_OK))
            }
        }

        /** Ends the flow: the screen closes, giving back whether the user is now signed in. */
        fun finishLogin(activity: AccountLoginActivity, success: Boolean) {
            activity.setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED)
            activity.finish()
        }

        fun isSignUpFlow(activity: AccountLoginActivity) = viewModel(activity).signUp

        /** Tells the user that the account's details are still to be given (in the profile). */
        fun showAccountDetailsPending(activity: AccountLoginActivity) {
            activity.messenger.show(activity.getString(R.string.account_details_pending))
        }

        /**
         * ViewModelProvider returns the same instance for one activity, so this object is the same
         * model that onCreate uses.
         */
        fun viewModel(activity: AccountLoginActivity): AccountLoginViewModel =
            ViewModelProvider(activity).get(AccountLoginViewModel::class.java)
    }
}
