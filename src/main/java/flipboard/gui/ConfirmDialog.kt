/*
 * Collects the dialog's texts and button actions through chained setters that return the same
 * object; show then builds and shows an AlertDialog from them. A button is added only when its
 * text is non-null, and a later setter call replaces the earlier text and action. The dismiss
 * action runs on every dismissal, whether from a button, from cancelling or from dismiss.
 */
package flipboard.gui

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * A simple alert with a title, a message and up to two buttons, built on the AppCompat alert dialog.
 *
 * When [dismissOnAction] is false the dialog stays open after the positive action, which can then
 * update the message (e.g. a progress text) and [dismiss] it itself.
 */
class ConfirmDialog private constructor(
    private val context: Context,
    private val title: CharSequence?,
    private var message: CharSequence?,
    private val cancelable: Boolean,
    private val dismissOnAction: Boolean
) {
    private var positiveText: CharSequence? = null
    private var positiveAction: (() -> Unit)? = null
    private var negativeText: CharSequence? = null
    private var negativeAction: (() -> Unit)? = null
    private var dismissAction: (() -> Unit)? = null
    private var dialog: AlertDialog? = null

    fun setPositiveButton(textResId: Int, action: (() -> Unit)? = null): ConfirmDialog =
        addAcceptButton(context.getString(textResId), action)

    fun setNegativeButton(textResId: Int, action: (() -> Unit)? = null): ConfirmDialog =
        addCloseButton(context.getString(textResId), action)

    /**
     * addAction and addNegativeAction are aliases, so whichever setter runs last decides the
     * button's text and action.
     */
    fun addAction(textResId: Int, action: (() -> Unit)?): ConfirmDialog = setPositiveButton(textResId, action)

    fun addNegativeAction(textResId: Int, action: (() -> Unit)? = null): ConfirmDialog = setNegativeButton(textResId, action)

    fun addAcceptButton(text: CharSequence?, action: (() -> Unit)?): ConfirmDialog {
        positiveText = text
        positiveAction = action
        return this
    }

    fun addCloseButton(text: CharSequence?, action: (() -> Unit)? = null): ConfirmDialog {
        negativeText = text
        negativeAction = action
        return this
    }

    fun onDismiss(action: () -> Unit): ConfirmDialog {
        dismissAction = action
        return this
    }

    fun setMessage(text: CharSequence?) {
        message = text
        // Before show there is no dialog yet, so the text is only kept and used by the next show.
        dialog?.setMessage(text)
    }

    fun show(): ConfirmDialog {
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setOnDismissListener { dismissAction?.invoke() }
        if (negativeText != null) {
            // The AlertDialog closes itself after this action runs.
            builder.setNegativeButton(negativeText) { _, _ -> negativeAction?.invoke() }
        }
        if (positiveText != null) {
            // The click listener is set after show() so the dialog can stay open if asked to
            builder.setPositiveButton(positiveText, null)
        }
        val alert = builder.create()
        // Each show builds a new dialog and moves this reference to it, so dismiss and setMessage
        // reach only the latest dialog.
        dialog = alert
        alert.show()
        // The button exists only once the dialog is shown, so its listener is replaced here; with
        // dismissOnAction false, the action must call dismiss itself.
        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            positiveAction?.invoke()
            if (dismissOnAction) {
                alert.dismiss()
            }
        }
        return this
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            title: CharSequence?,
            message: CharSequence?,
            cancelable: Boolean = true,
            dismissOnAction: Boolean = true
        ) = ConfirmDialog(context, title, message, cancelable, dismissOnAction)

        /**
         * Both strings come from resources; cancelable and dismissOnAction take their defaults of
         * true.
         */
        @JvmStatic
        fun create(context: Context, titleResId: Int, messageResId: Int) =
            create(context, context.getString(titleResId), context.getString(messageResId))
    }
}
