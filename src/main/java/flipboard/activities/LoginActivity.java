/*
 * Forwards to the account login flow and, when it reports back, copies its result code to the
 * caller and closes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

@Deprecated
public class LoginActivity extends BaseActivity {

    @Override
    public String getScreenName() {
        return "login";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // When started from the briefing tile, the navigation source sent is "briefing" instead of
        // the caller's extra_nav_from value.
        boolean fromBriefingVideoTile = intent.getBooleanExtra("extra_initialized_from_briefing", false);

        AccountLoginActivity.startLogin(
            this,
            fromBriefingVideoTile ?
                "briefing" :
                intent.getStringExtra("extra_nav_from"),
            null,
                true,
            false,
            fromBriefingVideoTile,
            false,
            false,
            9946,
            loginResult -> {
                // The activity finishes only once the login flow reports back, passing on its
                // result code.
                setResult(loginResult.getResultCode());
                finish();
                return null;
        });
    }
}
