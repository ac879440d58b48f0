/*
 * Shows short toasts for plain and success messages and long toasts for errors. The instance
 * methods and the aliased static names all end in show or showError. Only the error path checks
 * the thread, posting the toast to the main looper when called from elsewhere.
 */
package flipboard.gui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Short toasts for the outcome of user actions, shown from a [context].
 */
class ToastUtil(private val context: Context) {
    fun show(message: CharSequence) = show(context, message)

    fun showSuccess(message: CharSequence) = showSuccess(context, message)

    fun showError(message: CharSequence) = showError(context, message)

    fun showErrorMessage(message: CharSequence) = showError(context, message)

    companion object {
        @JvmStatic
        fun show(context: Context, message: CharSequence) {
            // Runs on the calling thread as it is; a Toast needs a thread with a Looper, normally
            // the main one.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun showToast(context: Context, message: CharSequence) = show(context, message)

        @JvmStatic
        fun showSuccess(context: Context, message: CharSequence) = show(context, message)

        @JvmStatic
        fun showSuccessToast(context: Context, message: CharSequence) = show(context, message)

        @JvmStatic
        fun showError(context: Context, message: CharSequence) {
            // a request's failure may be told on its own thread; toasts are shown on the main thread
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            } else {
                // A new Handler on the main looper queues the toast, so it shows after the current
                // main-thread work.
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
            }
        }

        @JvmStatic
        fun showErrorToast(context: Context, message: CharSequence) = showError(context, message)
    }
}
