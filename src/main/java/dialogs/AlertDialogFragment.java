/*
 * Builds an alert from values set before it is shown: onCreateDialog copies the title, message and
 * button fields into an AlertDialog.Builder, and a resource id takes precedence over plain text. A
 * positive click goes first to the inherited callback and then to the optional Kotlin listener,
 * while a negative click goes only to the callback. Many setters are aliases that forward to one
 * underlying setter, so any of them may be used.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A simple alert: title, message and up to two buttons whose clicks go to the callback.
 * Texts may be given as strings or string resources.
 */
public class AlertDialogFragment extends CallbackDialogFragment {
    private CharSequence title;
    /**
     * A value of 0 means no resource; when both titleRes and title are set, onCreateDialog shows
     * titleRes and ignores title.
     */
    private int titleRes;
    private CharSequence message;
    private int messageRes;
    /**
     * A positiveRes of 0 gives the platform OK label, while a negativeRes of 0 leaves out the
     * negative button entirely.
     */
    private int positiveRes;
    private int negativeRes;
    /**
     * Runs after the callback's positive notification, not in place of it.
     */
    private Function0<Unit> positiveListener;

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    /**
     * The three alias setters all end in setTitle(int), so the last one called wins.
     */
    public void setTitleId(int titleRes) {
        setTitle(titleRes);
    }

    public void setTitleRes(int titleRes) {
        setTitle(titleRes);
    }

    public void setTitleResId(int titleRes) {
        setTitle(titleRes);
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setMessage(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setMessageText(CharSequence message) {
        setMessage(message);
    }

    public void setMessageId(int messageRes) {
        setMessage(messageRes);
    }

    public void setMessageRes(int messageRes) {
        setMessage(messageRes);
    }

    public void setMessageResId(int messageRes) {
        setMessage(messageRes);
    }

    public void setPositiveButton(int textRes) {
        this.positiveRes = textRes;
    }

    public void setPositiveButtonText(int textRes) {
        setPositiveButton(textRes);
    }

    public void setPositiveButtonTextId(int textRes) {
        setPositiveButton(textRes);
    }

    public void setPositiveRes(int textRes) {
        setPositiveButton(textRes);
    }

    public void setPositiveButtonRes(int textRes) {
        setPositiveButton(textRes);
    }

    public void setNegativeButton(int textRes) {
        this.negativeRes = textRes;
    }

    public void setNegativeButtonText(int textRes) {
        setNegativeButton(textRes);
    }

    public void setNegativeRes(int textRes) {
        setNegativeButton(textRes);
    }

    public void setNegativeButtonRes(int textRes) {
        setNegativeButton(textRes);
    }

    /** Also run [listener] when the positive button is clicked. */
    public void setPositiveListener(Function0<Unit> listener) {
        this.positiveListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (titleRes != 0) builder.setTitle(titleRes);
        else if (title != null) builder.setTitle(title);
        // The message follows the same precedence as the title, and with neither set the dialog
        // has no message area.
        if (messageRes != 0) builder.setMessage(messageRes);
        else if (message != null) builder.setMessage(message);
        // The positive button is added in every case; for example, a positiveRes of 0 shows
        // android.R.string.ok. The builder's default click handling also closes the dialog.
        builder.setPositiveButton(positiveRes != 0 ? positiveRes : android.R.string.ok, (d, which) -> {
            if (getCallback() != null) getCallback().onPositiveButtonClicked(this);
            if (positiveListener != null) positiveListener.invoke();
        });
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, (d, which) -> {
                if (getCallback() != null) getCallback().onNegativeButtonClicked(this);
            });
        }
        return builder.create();
    }
}
