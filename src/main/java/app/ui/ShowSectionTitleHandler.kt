/*
 * Shows the item with its title formatted from the current section's display title, falling back
 * to an empty string when no section has been set.
 */
package app.ui

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem

internal class ShowSectionTitleHandler(private val activity: FlipboardActivity, private val view: View) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        val sectionTitle = UserCommsManager.currentSection?.displayTitle ?: ""
        val title = UserCommsManager.formatString(item.title, sectionTitle)
        UserCommsManager.showUserComm(item, activity, view, title = title)
    }
}
