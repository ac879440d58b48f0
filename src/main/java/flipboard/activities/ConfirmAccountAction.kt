/*
 * Runs when an account is confirmed during login. For a new account it finishes login. Otherwise
 * it reports the confirmation to analytics, in the sign-up flow only, stores the pending account
 * details flag, shows that state and moves the login view model on.
 */
package flipboard.activities

import analytics.AnalyticsTracker
import flipboard.service.FlipboardManager

class ConfirmAccountAction(
    private val isNew: Boolean,
    private val activity: AccountLoginActivity
): () -> Unit {
    override fun invoke() {
        if (isNew) {
            AccountLoginActivity.finishLogin(activity, true)
        } else {
            if (AccountLoginActivity.isSignUpFlow(activity)) {
                AnalyticsTracker.onAccountConfirmed()
            }
            val editor = FlipboardManager.instance.sharedPreferences().edit()
            editor.putBoolean("pref_pending_account_details", true)
            editor.apply()
            AccountLoginActivity.showAccountDetailsPending(activity)
            AccountLoginActivity.viewModel(activity).continueFlow()
        }
    }
}
