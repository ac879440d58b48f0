package flipboard.activities

import androidx.lifecycle.ViewModel

/** The state of a screen that outlives configuration changes. */
open class ActivityViewModel : ViewModel() {
    /** Where the user came from to this screen, for usage tracking. */
    var navFrom: String = "unknown"

    /** Set once the item preselected by the link that opened the screen was opened. */
    var preselectedItemOpened = false
}
