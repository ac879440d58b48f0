package flipboard.gui.board

import android.app.Activity
import app.usage.UsageTracker2
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Logs whether the user changed the topics of a section they were offered to personalize.
 */
object PersonalizeUsageLogger {
    fun log(activity: Activity, section: Section, navFrom: String, added: Boolean) {
        UsageTracker2.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.exit, section)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, if (added) 1 else 0)
            .submit()
    }
}
