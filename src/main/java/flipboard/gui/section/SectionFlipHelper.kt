package flipboard.gui.section

import app.ui.SocialActions
import app.usage.UsageTracker2
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Flipping a whole section (its link, not one of its items) into one of the user's magazines.
 */
object SectionFlipHelper {
    fun addToMagazine(activity: FlipboardActivity, section: Section) {
        UsageTracker2.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.flip, section).submit()
        SocialActions.openFlipSheet(activity, section, section.meta.sourceURL, "layout_nav_bar")
    }
}
