package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/**
 * Usage of the magazine (and board) creation screen.
 */
object MagazineTracker {
    /** The creation screen was opened for [sectionId] (a board on [rootTopicId]) from [navFrom]. */
    fun track(sectionId: String?, rootTopicId: String?, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.target_id, rootTopicId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
