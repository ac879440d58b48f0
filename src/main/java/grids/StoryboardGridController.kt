/*
 * Shows storyboard sections in a two-column RecyclerView grid, each cell a GridItemView tinted by
 * position from ItemMenuHelper's colors. setStoryboards copies the given list into the
 * controller's own list and redraws every cell. The adapter reads that list directly, so changes
 * must go through setStoryboards. Callers place the grid on screen through getView.
 */
package grids

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.melsarix.ItemMenuHelper
import flipboard.gui.GridItemView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.model.TocSection

/**
 * A grid of the user's storyboards; a tap opens one through [onStoryboardClicked].
 */
class StoryboardGridController(context: Context, private val onStoryboardClicked: (TocSection) -> Unit) {

    /**
     * The controller's own copy, so later changes to the caller's list do not reach the adapter.
     */
    private val storyboards = ArrayList<TocSection>()
    private val adapter = StoryboardAdapter()
    private val recyclerView = RecyclerView(context).apply {
        layoutManager = GridLayoutManager(context, COLUMN_COUNT)
        addItemDecoration(GridSpacingItemDecoration(context, COLUMN_COUNT))
        adapter = this@StoryboardGridController.adapter
    }

    fun getView(): View = recyclerView

    fun setStoryboards(sections: List<TocSection>) {
        storyboards.clear()
        storyboards.addAll(sections)
        // Every cell is rebound; there is no diffing of old and new lists.
        adapter.notifyDataSetChanged()
    }

    /** Shows the storyboards again from the top. */
    fun refresh() {
        adapter.notifyDataSetChanged()
        // After rebinding, the grid returns to its first cell.
        recyclerView.scrollToPosition(0)
    }

    private inner class StoryboardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = storyboards.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(GridItemView(parent.context)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val storyboard = storyboards[position]
            // Colors cycle by position: with 4 colors, position 5 gets colors[1].
            val colors = ItemMenuHelper.colors()
            (holder.itemView as GridItemView).bindTocSection(storyboard, colors[position % colors.size])
            // The listener is set again on each bind, so a reused view opens its current
            // storyboard.
            holder.itemView.setOnClickListener { onStoryboardClicked(storyboard) }
        }
    }

    private companion object {
        const val COLUMN_COUNT = 2
    }
}
