/*
 * Holds one topic and forwards it to the presenter's onTopicSelected when invoked.
 */
package flipboard.gui

import flipboard.model.TopicInfo

internal class TopicSelectAction(
    private val presenter: HomeCarouselPresenter,
    private val topicInfo: TopicInfo
) : () -> Unit {
    override fun invoke() {
        presenter.onTopicSelected(topicInfo)
    }
}
