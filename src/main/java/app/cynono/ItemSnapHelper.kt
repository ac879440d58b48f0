package app.cynono

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** Snaps the list to the rows for which [isSnappable] is true when scrolling stops; other rows don't snap. */
class ItemSnapHelper(private val isSnappable: (View) -> Boolean) : LinearSnapHelper() {
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? =
        super.findSnapView(layoutManager)?.takeIf(isSnappable)
}
