package dialog

import android.content.Context
import androidx.annotation.StringRes

/** A spinning progress dialog with a message, shown while a request runs. */
class ProgressDialog(context: Context, @StringRes messageResId: Int) : android.app.ProgressDialog(context) {
    init {
        isIndeterminate = true
        setMessage(context.getText(messageResId))
    }
}
