/*
 * Logs an alert exit usage event for the soft GPS prompt, with success set to 1 when the picker
 * result was saved and 0 otherwise.
 */
package app.ui

import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import picker.TopicPicker

class GpsPromptSoftExitListener internal constructor(private val source: String): TopicPicker.ResultListener {
    override fun onResult(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, saved: Boolean, exited: Boolean) {
        // Results that are not exits submit nothing, and topicList and userChoices are never read.
        if (exited) {
            UsageEvent.create(EventAction.exit, EventCategory.alert, source).apply {
                set(CommonEventData.type, EventDataType.gps_prompt_soft)
                set(CommonEventData.success, if (saved) 1 else 0)
            }.submit(true)
        }
    }
}
