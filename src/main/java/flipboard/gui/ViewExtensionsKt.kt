package flipboard.gui

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Get a list of the view holders that are currently completely visible.
 *
 * @receiver the recycler view to get the completely visible view holders from
 * @return a list of the completely visible view holders that could be found
 */
fun RecyclerView.currentCompletelyVisibleViewHolders(): List<RecyclerView.ViewHolder> {
    // Only linear layouts are handled; otherwise, with no adapter, or with zero items, the list is
    // empty.
    val listLayoutManager = layoutManager as? LinearLayoutManager
    val itemCount = adapter?.itemCount
    if (listLayoutManager != null && itemCount != null && itemCount > 0) {
        val maxItemIndex = itemCount - 1
        // With no completely visible item this is -1, which coercion turns into 0.
        val first = listLayoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, maxItemIndex)
        val last = listLayoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, maxItemIndex)
        // Positions without a bound view holder are skipped.
        return (first..last).mapNotNull { findViewHolderForAdapterPosition(it) }
    } else {
        return emptyList()
    }
}

fun ViewGroup.MarginLayoutParams.setRelativeMargins(
    marginStart: Int,
    topMargin: Int,
    marginEnd: Int,
    bottomMargin: Int
) {
    this.marginStart = marginStart
    this.topMargin = topMargin
    this.marginEnd = marginEnd
    this.bottomMargin = bottomMargin
    // Recomputes the left and right margins from start and end for the current direction.
    resolveLayoutDirection(layoutDirection)
}
