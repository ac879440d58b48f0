/*
 * Starts the section screen for the section's remote id and navFrom; the remaining intent
 * arguments are all null or false.
 */
package flipboard.gui.board

import android.app.Activity
import flipboard.activities.SectionActivity
import flipboard.service.Section

/**
 * Opens a section's own screen.
 */
object LayoutNavigator {
    fun open(activity: Activity, section: Section, navFrom: String) {
        activity.startActivity(SectionActivity.createIntent(activity, section.remoteId, navFrom, null, null, false, null))
    }
}
