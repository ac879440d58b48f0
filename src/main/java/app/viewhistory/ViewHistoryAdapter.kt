package app.viewhistory

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.LinearLayoutManager

import app.resources.LayoutRes
import app.ui.ActionHandler

import flipboard.service.Section

class ViewHistoryAdapter(
    private val actionHandler: ActionHandler,
    private val layoutManager: LinearLayoutManager,
    private val section: Section
) : PagingDataAdapter<ViewHistoryEntry, ViewHistoryViewHolder>(
    ViewHistoryEntry.diffCallback
) {

    override fun onBindViewHolder(holder: ViewHistoryViewHolder, position: Int) {
        // getItem can return null for an unloaded placeholder; that row is left unbound.
        getItem(position)?.also {
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHistoryViewHolder {
        return ViewHistoryViewHolder(
            LayoutInflater.from(parent.context).inflate(
                LayoutRes.view_history_item_tiny, parent, false
            ),
            actionHandler,
            section
        )
    }

    /**
     * Returns the currently visible items, widened by [extraItemsThreshold] on each side.
     * This doesn't call the database - it checks the items that are currently
     * in memory
     *
     * @return List of visible items
     */
    fun visibleItems(extraItemsThreshold: Int = 0): List<ViewHistoryEntry?> {
        // Add +/- threshold to first/last visible positions
        val count = itemCount
        // Needed before clamping: with count 0 the range 0..-1 is empty, and coerceIn throws.
        if (count == 0) return listOf()
        // findFirstVisibleItemPosition returns -1 when nothing is visible; clamping maps that to
        // 0. Example: first 3, threshold 5, count 20 gives min 0.
        val min = (layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold).coerceIn(0, count - 1)
        val max = (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(0, count - 1)
        // subList's end is exclusive, so max + 1 keeps the last visible item.
        return snapshot().subList(min, max + 1)
    }
}
