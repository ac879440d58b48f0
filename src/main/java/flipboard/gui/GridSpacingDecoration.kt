/*
 * Adds horizontal gaps between the items of a RecyclerView row, with separate padding at the two
 * ends.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration(
        horizontalSpace: Int,
        edgeSpace: Int = horizontalSpace
) : RecyclerView.ItemDecoration() {
    /**
     * Each side of an inner gap gets half, so two adjacent items add up to horizontalSpace: 16
     * gives 8+8, while 15 gives 7+7.
     */
    private val horizontalSpacing = horizontalSpace / 2
    private val edgeSpacing = edgeSpace

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return
        val pos = parent.getChildAdapterPosition(view)
        when (pos) {
            0 -> outRect.set(edgeSpacing, 0, horizontalSpacing, 0)
            adapter.itemCount - 1 -> outRect.set(horizontalSpacing, 0, edgeSpacing, 0)
            else -> outRect.set(horizontalSpacing, 0, horizontalSpacing, 0)
        }
    }
}
