package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionSwitcherView
import flipboard.service.Section

/**
 * The sheet to switch quickly between a section's parts.
 */
object FastSectionSwitcher {
    fun show(activity: FlipboardActivity, section: Section, navFrom: String) {
        SectionSwitcherView(activity, section, navFrom = navFrom).show()
    }
}
