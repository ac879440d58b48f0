package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [headerHeight] pixels above the first [firstRowCount] items of a list, so that a header
 * drawn over the list does not hide them.
 */
class HeaderSpaceItemDecoration(
    private val firstRowCount: Int,
    private val headerHeight: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.set(0, if (position in 0 until firstRowCount) headerHeight else 0, 0, 0)
    }
}
