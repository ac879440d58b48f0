package dialogs;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A dialog fragment that reports its cancel and dismiss to a {@link DialogCallback}.
 */
public class CallbackDialogFragment extends DialogFragment {
    private DialogCallback callback;

    public DialogCallback getCallback() {
        return callback;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setCallbacks(DialogCallback callback) {
        this.callback = callback;
    }

    public void setListener(DialogCallback callback) {
        this.callback = callback;
    }

    public void setDialogListener(DialogCallback callback) {
        this.callback = callback;
    }

    /** Whether a back press or a touch outside closes the dialog. */
    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
    }

    /** Shows the dialog in [activity] unless the activity is going away. */
    public void show(FragmentActivity activity, String tag) {
        if (!activity.isFinishing() && !activity.getSupportFragmentManager().isStateSaved()) {
            show(activity.getSupportFragmentManager(), tag);
        }
    }

    /** Closes the dialog; one that was never shown (a progress shown after a delay, say) has nothing to close. */
    @Override
    public void dismiss() {
        if (isAdded()) super.dismiss();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) callback.onCancel(this);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) callback.onDismiss(this);
    }
}
