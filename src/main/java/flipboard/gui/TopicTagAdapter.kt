/*
 * Shows a list of topic tags in which each tap toggles membership in an ordered selection set. The
 * set can be capped by maxSelection, and the first item can be selected once, on its first bind.
 * Every tap calls the listener with the whole set, even when the cap rejects the tap.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.model.TopicInfo
import res.R

/**
 * Shows and takes selections for a list of topics.
 * @param selectionChangedListener will be notified when selections change.
 */
class TopicTagAdapter(
        private val selectionChangedListener: SelectionListener?
) : ListAdapter<TopicInfo, TopicTagHolder>(TopicDiffCallback()) {
    /**
     * Determine whether the first item in the list should be toggled
     */
    var autoSelectFirst = false

    private var hasAutoSelected = false
    /**
     * The set keeps insertion order, so first() is the earliest selection still held; its title is
     * what onLimitReached receives.
     */
    val selectedChoices = linkedSetOf<TopicInfo>()
    var maxSelection: Int? = null
    var onLimitReached: ((String) -> Unit)? = null

    interface SelectionListener {
        fun onSelectionChanged(selection: Set<TopicInfo>)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            LayoutInflater.from(parent.context).inflate(R.layout.topic_tag_view, parent, false)
                    .run { TopicTagHolder(this as TopicTagView) }

    override fun onBindViewHolder(holder: TopicTagHolder, position: Int) {
        val topicInfo = getItem(position)
        holder.topicTagView.setTopicText(topicInfo.title)
        holder.topicTagView.isSelected = selectedChoices.contains(topicInfo)
        holder.topicTagView.setOnClickListener { toggleSelection(holder, topicInfo) }

        // hasAutoSelected makes this fire once per adapter, so rebinding position 0 after
        // scrolling does not toggle it back off.
        if (autoSelectFirst && !hasAutoSelected && position == 0) {
            hasAutoSelected = true
            toggleSelection(holder, topicInfo)
        }
    }

    private fun toggleSelection(holder: TopicTagHolder, topic: TopicInfo) {
        // The cap check reads the view's selected state. With maxSelection 3 and three tags
        // chosen, tapping an unselected tag only reports the limit, while tapping a selected one
        // falls through and removes it.
        if (maxSelection?.let { it < (selectedChoices.size + 1) && !holder.topicTagView.isSelected } == true) {
            onLimitReached?.invoke(selectedChoices.first().title)
        } else if (selectedChoices.contains(topic)) {
            selectedChoices.remove(topic)
            holder.topicTagView.isSelected = false
        } else {
            selectedChoices.add(topic)
            holder.topicTagView.isSelected = true
        }
        selectionChangedListener?.onSelectionChanged(selectedChoices)
    }
}
