/*
 * Binds one view history entry to a row's title and publisher views, and opens the entry's stored
 * item through the action handler when the row is tapped.
 */
package app.viewhistory

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.IdRes
import app.ui.ActionHandler
import flipboard.service.Section

/** A row of the view history: the item's title and publisher; a tap opens the item. */
class ViewHistoryViewHolder(
    itemView: View,
    private val actionHandler: ActionHandler,
    private val section: Section
) : RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(IdRes.view_history_item_title)
    private val publisherView: TextView = itemView.findViewById(IdRes.view_history_item_publisher)

    fun bind(entry: ViewHistoryEntry) {
        // With no title, the row shows the source domain instead.
        titleView.text = entry.title ?: entry.domainName
        publisherView.text = entry.publisherName
        // Set on every bind, so a recycled row opens its current entry.
        itemView.setOnClickListener { actionHandler.openItemInSection(entry.validItem, itemView, "view_history") }
    }
}
