package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts [spacing] pixels between consecutive items of a list laid out in [orientation]
 * ([RecyclerView.VERTICAL] or [RecyclerView.HORIZONTAL]).
 */
class ItemSpacingDecoration(
    private val orientation: Int,
    private val spacing: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position <= 0) {
            outRect.setEmpty()
        } else if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, spacing, 0, 0)
        } else {
            outRect.set(spacing, 0, 0, 0)
        }
    }
}
