package flipboard.activities

import android.app.Activity
import android.widget.Toast

/** Shows short messages (results of actions, errors) over an activity. */
class ActivityMessenger(private val activity: Activity) {
    fun show(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    fun showSuccess(message: String) = show(message)

    fun showMessage(message: String) = show(message)
    /** [iconRes] 0 shows no icon. */
    fun showError(iconRes: Int, message: String) = showError(message)

    fun showError(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
