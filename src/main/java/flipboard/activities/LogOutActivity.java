/*
 * Asks the user to confirm signing out in a dialog. On confirmation it marks the result OK and
 * starts sign-out; on cancel it finishes with the canceled result.
 */
package flipboard.activities;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.resources.StringRes;

import dialogs.AlertDialogFragment;
import dialogs.DialogCallback;

import util.StringFormatter;

import flipboard.service.FlipboardManager;

public class LogOutActivity extends BaseActivity {
    @Override
    public String getScreenName() {
        return "logout";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Canceled is set first, so any exit other than the positive button reports cancel to the
        // caller.
        setResult(RESULT_CANCELED);


        AlertDialogFragment dialog = new AlertDialogFragment();
        // The message template gets the fixed app name filled in.
        dialog.setMessage(StringFormatter.format(getString(StringRes.sign_out_are_you_sure), "Flipboard"));
        dialog.setPositiveButton(StringRes.sign_out);
        dialog.setNegativeButton(StringRes.cancel);
        dialog.setTitle(StringRes.sign_out_report_to_editor);

        dialog.setCallback(new DialogCallback() {
            @Override
            public void onPositiveClicked(DialogFragment dialogFragment) {
                // The OK result is set before dismissing and signing out, so it is in place
                // whatever sign-out does next.
                LogOutActivity.this.setResult(RESULT_OK);
                dialogFragment.dismiss();
                FlipboardManager.getInstance().signOut(LogOutActivity.this);
            }

            @Override
            public void onNegativeClicked(DialogFragment dialogFragment) {
                super.onNegativeClicked(dialogFragment);
                finish();
            }
        });

        dialog.show(getSupportFragmentManager(), "sign_out");
    }
}
