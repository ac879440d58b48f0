/*
 * Completes a shared usage event from a topic picker result: it records the number of choices and
 * success, shows the added topics on save, then submits.
 */
package app.ui

import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import picker.TopicPicker

class TopicSelectionResultListener internal constructor(private val event: UsageEvent, private val activity: FlipboardActivity) : TopicPicker.ResultListener {
    override fun onResult(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, saved: Boolean, exited: Boolean) {
        // The count is set even when nothing was saved.
        event.set(CommonEventData.number_items, userChoices.size)
        if (saved) {
            event.set(CommonEventData.success, 1)
            CardPresenter.showAddedTopicsFromPrompt(activity, userChoices, true)
        } else {
            event.set(CommonEventData.success, 0)
        }
        // The event is submitted for every result, saved or not.
        event.submit(false)
    }

}
