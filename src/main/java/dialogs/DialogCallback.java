package dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * Receives the button clicks, cancel and dismiss of a dialog fragment; override only what you need.
 * The click methods of each button chain to their shorter-named aliases, so a subclass may override any one of them.
 */
public abstract class DialogCallback {
    public void onPositiveButtonClicked(DialogFragment dialog) {
        onPositiveClicked(dialog);
    }

    public void onPositiveClicked(DialogFragment dialog) {
        onPositive(dialog);
    }

    public void onPositive(DialogFragment dialog) {
        onConfirm(dialog);
    }

    public void onConfirm(DialogFragment dialog) {
        onPositiveClick(dialog);
    }

    public void onPositiveClick(DialogFragment dialog) {
    }

    public void onNegativeButtonClicked(DialogFragment dialog) {
        onNegativeClicked(dialog);
    }

    public void onNegativeClicked(DialogFragment dialog) {
        onNegative(dialog);
    }

    public void onNegative(DialogFragment dialog) {
        onNegativeClick(dialog);
    }

    public void onNegativeClick(DialogFragment dialog) {
    }

    /** The item at [index] of the dialog's list was clicked. */
    public void onItemClick(DialogFragment dialog, int index) {
    }

    public void onCancel(DialogFragment dialog) {
    }

    public void onDismiss(DialogFragment dialog) {
        onDialogAction(dialog);
    }

    /** The dialog is gone, whichever way it was closed. */
    public void onDialogAction(DialogFragment dialog) {
    }
}
