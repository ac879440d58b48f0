package app.dialogs

import android.content.Context

/** A dialog that shows [message] with a spinner while the work it stands for runs. */
@Suppress("DEPRECATION")
class ProgressDialog(context: Context?, message: String) : android.app.ProgressDialog(context) {
    init {
        setMessage(message)
        setCancelable(false)
    }
}
