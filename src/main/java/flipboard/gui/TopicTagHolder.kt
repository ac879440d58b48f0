package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

/** A row of [TopicTagAdapter]: one topic tag. */
class TopicTagHolder(val topicTagView: TopicTagView) : RecyclerView.ViewHolder(topicTagView)
