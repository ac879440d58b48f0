package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.DisplayUtils

/**
 * Adds spacing between items in a grid.
 * @param horizontalSpacingPx How much space to include between adjacent items in the horizontal axis.
 * @param verticalSpacingPx How much space to include between adjacent items in the vertical axis.
 */
class GridSpacingItemDecoration(
        context: Context, private val spanCount: Int, private val horizontalSpacingPx: Int = DisplayUtils.dpToPx(context, 2f), private val verticalSpacingPx: Int = DisplayUtils.dpToPx(context, 2f)
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val id = parent.getChildAdapterPosition(view)
        // Layout managers other than a grid get no offsets.
        val layoutManager = parent.getLayoutManager() as? GridLayoutManager ?: return
        val start = layoutManager.spanSizeLookup.getSpanIndex(id, spanCount)
        val count = layoutManager.spanSizeLookup.getSpanSize(id)
        outRect.run {
            // Example with spanCount 3 and 6px spacing: column 0 gets left 0 and right 4, column 1
            // gets 2 and 2, column 2 gets 4 and 0. Every gap adds up to 6px and the outer edges
            // stay flush.
            val firstContainingColumn = start % spanCount
            val lastContainingColumn = (start + count - 1) % spanCount
            val left = firstContainingColumn * horizontalSpacingPx / spanCount
            val right = horizontalSpacingPx - (lastContainingColumn + 1) * horizontalSpacingPx / spanCount
            // In right-to-left layout the first column sits on the right edge, so the two sides
            // swap.
            if (parent.layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL) {
                this.left = right
                this.right = left
            } else {
                this.left = left
                this.right = right
            }
            // Only items whose position is past their span index get a top gap. With one-span
            // items, this leaves the first row flush.
            if (id > start) {
                top = verticalSpacingPx
            }
        }
    }
}
