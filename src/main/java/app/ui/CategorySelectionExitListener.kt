/*
 * Logs an exit usage event when the local category picker is left, with the topic count, the page
 * currently held in the shared reference, and whether choices were saved.
 */
package app.ui

import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import picker.TopicPicker
import java.util.concurrent.atomic.AtomicReference

class CategorySelectionExitListener internal constructor(private val source: String,
                                    private val pageRef: AtomicReference<Int?>): TopicPicker.ResultListener {
    override fun onResult(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, saved: Boolean, exited: Boolean) {
        // Non-exit results log nothing.
        if (exited) {
            UsageEvent.create(EventAction.exit, EventCategory.general, source).apply {
                set(CommonEventData.type, EventDataType.local_category_selector)
                set(CommonEventData.number_items, topicList.size)
                set(CommonEventData.page_num, pageRef.get())
                // Saved exits add the number of choices as tap_count.
                if (saved) {
                    set(CommonEventData.tap_count, userChoices.size)
                    // view_count is the topicList index of the first choice in set order, or -1 if
                    // it is absent; with no choices it stays unset.
                    userChoices.map { topicList.indexOf(it) }.firstOrNull()?.let {
                        set(CommonEventData.view_count, it)
                    }
                    set(CommonEventData.success, 1)
                } else {
                    set(CommonEventData.success, 0)
                }
            }.submit(true)
        }
    }
}
