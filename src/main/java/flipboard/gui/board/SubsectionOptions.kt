/*
 * Submits one section-enter usage event of type section_options, with the subsections' remote ids
 * joined by commas as its target id.
 */
package flipboard.gui.board

import app.usage.UsageTracker2
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage of a section's options sheet.
 */
object SubsectionOptions {
    fun logSectionOptionsShown(section: Section, navFrom: String, subsections: List<TopicInfo>?) {
        // A null subsection list gives a null target id, and an empty list gives an empty string.
        UsageTracker2.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
            .set(UsageEvent.CommonEventData.type, "section_options")
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.target_id, subsections?.joinToString(",") { it.remoteid })
            .submit()
    }
}
