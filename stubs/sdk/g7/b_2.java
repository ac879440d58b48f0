// Stand-in for the YouTube Android Player API (not served by any registry), under the renamed names the app
// calls: g7.b_2 is YouTubeInitializationResult, the result of a player's initialization that failed.
package g7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum b_2 {
    SERVICE_MISSING(true),
    INTERNAL_ERROR(false);

    private final boolean userRecoverable;

    b_2(boolean userRecoverable) {
        this.userRecoverable = userRecoverable;
    }

    /** YouTubeInitializationResult.isUserRecoverableError(). */
    public boolean isUserRecoverableError() {
        return userRecoverable;
    }

    /** YouTubeInitializationResult.getErrorDialog(activity, requestCode): a dialog that says what is wrong. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        // requestCode is ignored and no fix is offered, unlike the YouTube API's dialog.
        return new AlertDialog.Builder(activity).setMessage(name()).setPositiveButton(android.R.string.ok, null).create();
    }
}
