/*
 * Hosts one ValidatedEditText inside an AlertDialog. The setters record options, onCreateDialog
 * builds the field and the dialog from them, and onStart replaces the button handlers. Because the
 * buttons are rewired, a click leaves the dialog open by default; it closes only if
 * dismissOnButtonClick is set or the callback dismisses it.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import validation.TextValidator;

/**
 * A dialog with one text field checked by validators; the button clicks go to the callback,
 * which reads the field with {@link #getEditText()}.
 */
public class TextEditDialog extends CallbackDialogFragment {
    /**
     * The edit text keeps this same list object, so validators added through either getter, before
     * or after creation, are all used by isValid.
     */
    private final List<TextValidator> validators = new ArrayList<>();
    /**
     * This is null until onCreateDialog runs, and each rebuild of the dialog replaces it with a
     * new view.
     */
    private ValidatedEditText editText;
    private CharSequence initialText;
    private int inputType;
    private int maxLength;
    private int maxLines;
    private boolean singleLine;
    private int titleRes;
    private int positiveRes;
    private int negativeRes;
    private boolean dismissOnButtonClick = false;
    private boolean cancelOnTouchOutside = true;

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    public void setText(CharSequence text) {
        this.initialText = text;
    }

    public void setInitialText(CharSequence text) {
        setText(text);
    }

    public List<TextValidator> getValidators() {
        return validators;
    }

    public List<TextValidator> validators() {
        return validators;
    }

    public ValidatedEditText getEditText() {
        return editText;
    }

    public ValidatedEditText editText() {
        return editText;
    }

    public void setTitleResId(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setPositiveButton(int textRes) {
        this.positiveRes = textRes;
    }

    public void setNegativeButton(int textRes) {
        this.negativeRes = textRes;
    }

    public void setDismissOnButtonClick(boolean dismiss) {
        this.dismissOnButtonClick = dismiss;
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        this.cancelOnTouchOutside = cancel;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        editText = new ValidatedEditText(requireContext(), validators);
        // OR-ing keeps the edit text's own input type bits and adds the requested ones; a value of
        // 0 changes nothing.
        if (inputType != 0) editText.setInputType(editText.getInputType() | inputType);
        // This replaces any existing filters, and a maxLength of 0 or below sets no limit.
        if (maxLength > 0) editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (singleLine) editText.setSingleLine(true);
        if (maxLines > 0) editText.setMaxLines(maxLines);
        if (initialText != null) {
            editText.setText(initialText);
            // Puts the cursor after the prefilled text; for example, a five-character initial text
            // puts it at 5.
            editText.setSelection(editText.length());
        }
        // This is 20 dp in pixels: at a density of 3.0 it gives 60 px on the sides, 30 px on top
        // and no bottom padding.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(requireContext());
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(container);
        if (titleRes != 0) builder.setTitle(titleRes);
        // The null listener is a placeholder, because onStart sets the real handler once the
        // buttons exist.
        builder.setPositiveButton(positiveRes != 0 ? positiveRes : android.R.string.ok, null);
        if (negativeRes != 0) builder.setNegativeButton(negativeRes, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons are handled here so that a click can keep the dialog open (e.g. on invalid input).
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog returns null when the fragment shows no dialog, and then there are no buttons
        // to rewire.
        if (dialog == null) return;
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null) positive.setOnClickListener(v -> {
            // The callback runs before any dismiss, so it can still read getEditText while the
            // dialog is up.
            if (getCallback() != null) getCallback().onPositiveButtonClicked(this);
            if (dismissOnButtonClick) dismiss();
        });
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negative != null) negative.setOnClickListener(v -> {
            if (getCallback() != null) getCallback().onNegativeButtonClicked(this);
            if (dismissOnButtonClick) dismiss();
        });
    }
}
