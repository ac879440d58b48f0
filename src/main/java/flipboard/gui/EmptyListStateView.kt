/*
 * Inflates a layout with a recycler wrapper and an empty-state text view into this frame, then
 * switches between the two so only one shows at a time. Callers fill the list through the wrapper
 * it exposes.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.resources.IdRes
import app.resources.LayoutRes

class EmptyListStateView(context: Context) : FrameLayout(context) {
    private val recyclerView: ActivePageRecyclerViewWrapper
    private val emptyStateView: TextView

    init {
        FrameLayout.inflate(context, LayoutRes.emptyListState, this)
        recyclerView = findViewById(IdRes.emptyListStateRecyclerView)
        emptyStateView = findViewById(IdRes.emptyListStateEmptyStateView)
    }

    /**
     * The two views get opposite visibilities. GONE, not INVISIBLE, means the hidden view also
     * takes no layout space.
     */
    fun setEmptyVisible(visible: Boolean) {
        emptyStateView.visibility = if (visible) View.VISIBLE else View.GONE
        recyclerView.visibility = if (visible) View.GONE else View.VISIBLE
    }

    fun getActivePageRecyclerViewWrapper(): ActivePageRecyclerViewWrapper {
        return recyclerView
    }
}
