/*
 * Forwards account selection to the shared login flow. On creation it reads a login-only flag, a
 * briefing flag and a navigation source from the launching intent and starts
 * AccountLoginActivity's login with them. When the login callback fires, it copies the login
 * result code into its own result and closes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import login.LoginResult;

/**
 * Form allowing user to select an account
 */
@Deprecated
public class AccountSelectionActivity extends BaseActivity {
    @Override
    public String getScreenName() {
        return "account_selection";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to true when the launcher sets no extra; CreateAccountActivity passes false in
        // this argument position instead.
        boolean loginOnly = intent.getBooleanExtra("extra_login_only", true);
        boolean initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        // A briefing launch replaces any extra_nav_from value with the fixed source "briefing".
        String nav_from = initializedFromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from");

        AccountLoginActivity.startLogin(this, nav_from, null, loginOnly, false, initializedFromBriefing, false, false, 9946, new Function1<LoginResult, Unit>() {
            @Override
            public Unit invoke(final LoginResult loginResult) {
                setResult(loginResult.getResultCode());
                finish();
                return null;
            }
        });
    }
}
