package picker

import flipboard.model.TopicInfo

/** The topic picker of the prompts: its result reaches a [ResultListener]. */
object TopicPicker {
    interface ResultListener {
        /** [userChoices] out of [topicList]; [saved] when the reader kept them, [exited] when the picker closed. */
        fun onResult(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, saved: Boolean, exited: Boolean)
    }
}
