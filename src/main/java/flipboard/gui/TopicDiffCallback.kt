/*
 * Tells DiffUtil how to compare TopicInfo items.
 */
package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

class TopicDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
        override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
            // This is an identity check, so an equal but newly created TopicInfo counts as a
            // different item.
            return oldItem === newItem
        }

        override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
            return oldItem == newItem
        }
    }
