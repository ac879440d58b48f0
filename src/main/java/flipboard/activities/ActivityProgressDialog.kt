package flipboard.activities

import android.app.ProgressDialog
import androidx.annotation.StringRes
import io.reactivex.rxjava3.core.ObservableTransformer

/**
 * The activity's progress dialog: set up with [setMessage]/[setCancelable], shown with [show], and ended
 * with [showSuccess]/[showFailure] (which tell the outcome) and [dismiss].
 */
class ActivityProgressDialog(private val activity: FlipboardActivity) {
    private var dialog: ProgressDialog? = null
    private var message: CharSequence? = null
    private var cancelable = true
    private var indeterminate = true

    fun setMessage(@StringRes messageResId: Int) = apply { message = activity.getText(messageResId) }

    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

    fun setIndeterminate(indeterminate: Boolean) = apply { this.indeterminate = indeterminate }

    fun show() = apply {
        dismiss()
        dialog = ProgressDialog(activity).also {
            it.isIndeterminate = indeterminate
            it.setMessage(message)
            it.setCancelable(cancelable)
            if (activity.isRunning()) it.show()
        }
    }

    /** Shows the dialog while the stream that it is composed into runs. */
    fun <T : Any> build(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.doOnSubscribe { show() }.doFinally { dismiss() }
    }

    fun showSuccess(text: String) {
        dismiss()
        activity.messenger.showSuccess(text)
    }

    fun showFailure(text: String) {
        dismiss()
        activity.messenger.showError(text)
    }

    val isShowing: Boolean get() = dialog?.isShowing == true
    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
