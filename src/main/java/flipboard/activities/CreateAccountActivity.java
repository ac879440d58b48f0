/*
 * Hands account creation to the shared login flow and relays the outcome. It reads the briefing
 * flag and navigation source from the launching intent and calls AccountLoginActivity.startLogin.
 * The login callback sets this activity's result to the login result code and finishes it.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import login.LoginResult;

/**
 * Legacy account creation entry point; hands off to AccountLoginActivity.
 */
@Deprecated
public class CreateAccountActivity extends BaseActivity {
    @Override
    public String getScreenName() {
        return "create_account";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        boolean initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        // When launched from the briefing, the reported source is always "briefing", whatever
        // extra_nav_from holds.
        String nav_from = initializedFromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from");

        // Same call as in AccountSelectionActivity except that the fourth argument is fixed at
        // false rather than read from an extra.
        AccountLoginActivity.startLogin(this, nav_from, null, false, false, initializedFromBriefing, false, false, 9946, new Function1<LoginResult, Unit>() {
            @Override
            public Unit invoke(final LoginResult loginResult) {
                setResult(loginResult.getResultCode());
                finish();
                return null;
            }
        });
    }
}
