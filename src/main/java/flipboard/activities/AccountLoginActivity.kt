package flipboard.activities

import android.app.Activity
import android.content.Intent
import com.flipboard.branch.BranchRepository
import login.LoginResult

/**
 * The login / sign-up screen. Callers start it with [startLogin] or [start] and get a [LoginResult] back.
 */
class AccountLoginActivity : FlipboardActivity() {

    override val screenName: String get() = "account_login"

    /** Keeps the login flow's state; reads the Branch link the user came from. */
    class AccountLoginViewModel(private val branchRepository: BranchRepository) : ActivityViewModel()

    companion object {
        private const val REQUEST_CODE_LOGIN = 7734

        /** Starts the login flow for acting on [item] (a topic, a feed); [onResult] gets the outcome. */
        @JvmStatic
        fun startLogin(
            activity: FlipboardActivity,
            navFrom: String,
            item: TypedNamedItem? = null,
            fromOnboarding: Boolean = false,
            fromFirstLaunch: Boolean = false,
            returnResult: Boolean = false,
            fromSignUp: Boolean = false,
            requestCode: Int = REQUEST_CODE_LOGIN,
            onResult: (LoginResult) -> Unit,
        ) {
            val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra("extra_nav_from", navFrom)
                .putExtra("extra_from_onboarding", fromOnboarding)
                .putExtra("extra_from_first_launch", fromFirstLaunch)
                .putExtra("extra_return_result", returnResult)
                .putExtra("extra_from_sign_up", fromSignUp)
            item?.let {
                intent.putExtra("extra_item_type", it.type)
                intent.putExtra("extra_item_name", it.name)
            }
            launch(activity, intent, requestCode, onResult)
        }

        /** Starts the login flow; with [finishOnCancel] the screen closes when the user backs out. */
        @JvmStatic
        fun start(
            activity: FlipboardActivity,
            navFrom: String,
            finishOnCancel: Boolean = true,
            requestCode: Int = REQUEST_CODE_LOGIN,
            onResult: (LoginResult) -> Unit,
        ) {
            val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra("extra_nav_from", navFrom)
                .putExtra("extra_finish_on_cancel", finishOnCancel)
            launch(activity, intent, requestCode, onResult)
        }

        private fun launch(activity: FlipboardActivity, intent: Intent, requestCode: Int, onResult: (LoginResult) -> Unit) {
            activity.startActivityForResultWithCallback(intent, requestCode) { _, resultCode, _ ->
                onResult(LoginResult(resultCode == Activity.RESULT_OK))
            }
        }
    }
}
