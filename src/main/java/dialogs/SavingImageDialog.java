/*
 * Builds its content in code: a horizontal row holding a ProgressBar and then a TextView, padded
 * by 24 dp and placed in an AlertDialog with no title or buttons. The fields are read only when
 * onCreateDialog runs, so the setters must be called before the dialog is shown.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * An indeterminate progress dialog with a message, shown while a request runs.
 */
public class SavingImageDialog extends CallbackDialogFragment {
    private CharSequence message;
    private int messageRes;
    private boolean indeterminate = true;

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setMessage(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setMessageRes(int messageRes) {
        setMessage(messageRes);
    }

    public void setMessageResId(int messageRes) {
        setMessage(messageRes);
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // At a density of 2.0 this gives 48 px, and the cast drops any fraction.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        ProgressBar progress = new ProgressBar(requireContext());
        progress.setIndeterminate(indeterminate);
        layout.addView(progress);
        TextView text = new TextView(requireContext());
        text.setPadding(padding, 0, 0, 0);
        // A message resource takes precedence over the text, and with neither set the label shows
        // nothing.
        if (messageRes != 0) text.setText(messageRes);
        else text.setText(message);
        layout.addView(text);
        // Because the dialog has no buttons, it closes only through dismiss or, if it is
        // cancelable, a back press.
        return new AlertDialog.Builder(requireContext()).setView(layout).create();
    }
}
