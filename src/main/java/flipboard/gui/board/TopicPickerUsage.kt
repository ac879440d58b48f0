/*
 * Builds and submits one usage event, in the magazine category with the enter action and
 * personalize type, for a section, carrying where the user came from and the ids of the given
 * subsections.
 */
package flipboard.gui.board

import app.usage.UsageTracker2
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of the topic picker.
 */
object TopicPickerUsage {
    fun logCustomizeOpened(section: Section, navFrom: String, subsections: List<TopicInfo>?) {
        // target_id is the subsections' remote ids joined by commas, for example "a,b"; a null
        // list passes null as target_id.
        UsageTracker2.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.enter, section)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.target_id, subsections?.joinToString(",") { it.remoteid })
            .submit()
    }
}
