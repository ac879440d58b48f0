package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A feed's list with pull-to-refresh and a layer for floating views; it reports how much of the
 * list's header (the first [ActivePageHolder]) is still visible.
 */
class ActivePageRecyclerViewWrapper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /** A view holder whose view is the header of the feed. */
    interface ActivePageHolder

    val recyclerView = RecyclerView(context)
    val swipeRefreshLayout = SwipeRefreshLayout(context)
    private val floatingLayer = FrameLayout(context)
    val floatingViewCoordinator = FloatingViewCoordinator(floatingLayer)
    private var onHeaderViewVisibilityChange: ((Int) -> Unit)? = null

    init {
        swipeRefreshLayout.addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(swipeRefreshLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(floatingLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** [listener] gets the visible height, in pixels, of the header. */
    fun setOnHeaderViewVisibilityChange(listener: (Int) -> Unit) {
        onHeaderViewVisibilityChange = listener
    }

    fun initialize() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val listener = onHeaderViewVisibilityChange ?: return
                val header = recyclerView.viewHolders().firstOrNull { it is ActivePageHolder }
                listener(header?.itemView?.bottom?.coerceAtLeast(0) ?: 0)
            }
        })
    }
}

/** The view holders of the views currently shown by the list. */
fun RecyclerView.viewHolders(): List<RecyclerView.ViewHolder> =
    (0 until childCount).mapNotNull { getChildViewHolder(getChildAt(it)) }
