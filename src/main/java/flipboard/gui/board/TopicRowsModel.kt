package flipboard.gui.board

import android.content.Context
import flipboard.model.TopicInfo

/**
 * The rows of the onboarding topic picker: the loading row while the topics load, then the topics
 * in rows of at most [maxTopicsPerRow] tags, or nothing after a failed load.
 */
class TopicRowsModel(private val context: Context, private val maxTopicsPerRow: Int) {

    enum class State { LOADING, TOPICS_LIST, HIDE_ALL }

    /** A row of the picker; [viewType] is the adapter's view type. */
    sealed class Row(val viewType: Int) {
        object Loading : Row(1)
        class TopicRow(val topics: List<TopicInfo>) : Row(0)
    }

    private var topics: List<TopicInfo> = emptyList()

    var rows: List<Row> = emptyList()
        private set

    fun setTopics(topics: List<TopicInfo>) {
        this.topics = topics
    }

    fun setState(state: State) {
        rows = when (state) {
            State.LOADING -> listOf(Row.Loading)
            State.TOPICS_LIST -> topics.chunked(maxTopicsPerRow).map { Row.TopicRow(it) }
            State.HIDE_ALL -> emptyList()
        }
    }
}
