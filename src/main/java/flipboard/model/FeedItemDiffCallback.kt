/*
 * Lets DiffUtil match feed items by id, then decide whether matched items changed.
 */
package flipboard.model

import androidx.recyclerview.widget.DiffUtil

class FeedItemDiffCallback internal constructor() : DiffUtil.ItemCallback<FeedItem>() {

    /**
     * Items with equal ids count as the same entry, even when other fields differ.
     */
    override fun areItemsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
        return oldItem.id == newItem.id
    }

    /**
     * Relies on FeedItem's equals.
     */
    override fun areContentsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
        return oldItem == newItem
    }

}
