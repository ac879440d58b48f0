package flipboard.gui.board

import flipboard.model.TopicInfo

/**
 * A group of topics (and magazines) offered in the topic picker under its own headers.
 */
class TopicGroupSection(
    val title: String,
    val magazineTitle: String?,
    val topics: MutableList<TopicInfo> = mutableListOf(),
    val magazines: MutableList<TopicInfo> = mutableListOf(),
)

typealias TopicPickerGroup = TopicGroupSection
