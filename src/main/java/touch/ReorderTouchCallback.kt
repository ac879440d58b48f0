/*
 * Drives drag-only reordering for an ItemTouchHelper. Rows the listener marks draggable can be
 * picked up, by long press when that is enabled, and dropped only over other draggable rows. Each
 * step of a drag goes to the listener at once through onItemMove. The first source position and
 * the latest target position are kept across onMove calls, so that clearView can report the whole
 * move once through onDragFinished and then reset them.
 */
package touch

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Lets the user reorder the draggable rows of a list by dragging them. */
class ReorderTouchCallback(
    private val listener: Listener,
    private val layoutManager: LinearLayoutManager,
    private val longPressDragEnabled: Boolean
) : ItemTouchHelper.Callback() {

    interface Listener {
        fun isItemDraggable(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder)
        fun onDragFinished(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder?, toPosition: Int, toViewHolder: RecyclerView.ViewHolder?)
        fun onItemSelected(position: Int)
    }

    /**
     * dragFrom is set only by the first onMove of a drag, while every later onMove overwrites
     * dragTo; clearView puts both back to NO_POSITION so the next drag starts fresh.
     */
    private var dragFrom = RecyclerView.NO_POSITION
    private var dragTo = RecyclerView.NO_POSITION

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!listener.isItemDraggable(viewHolder)) return 0
        // Grid items may move in all four directions, while a linear list moves only along its
        // axis; swipe flags are always 0, and returning 0 for undraggable rows keeps a drag from
        // ever starting on them.
        val dragFlags = if (layoutManager is GridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else if (layoutManager.orientation == LinearLayoutManager.VERTICAL) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        } else {
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun isLongPressDragEnabled(): Boolean = longPressDragEnabled

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        listener.isItemDraggable(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Only the first step records the origin: if the listener moves the item in the adapter on
        // each step, later calls would give the holder's new position rather than where the drag
        // began.
        if (dragFrom == RecyclerView.NO_POSITION) dragFrom = viewHolder.bindingAdapterPosition
        dragTo = target.bindingAdapterPosition
        listener.onItemMove(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // The callback also runs when a drag ends, with a null holder, so onItemSelected fires
        // only when a drag starts.
        if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) listener.onItemSelected(viewHolder.bindingAdapterPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Nothing is reported when no onMove happened or the row was dropped back at its starting
        // position; fromViewHolder may be null when no laid-out row sits at dragFrom, and
        // toViewHolder is the dragged holder itself.
        if (dragFrom != RecyclerView.NO_POSITION && dragTo != RecyclerView.NO_POSITION && dragFrom != dragTo) {
            listener.onDragFinished(dragFrom, recyclerView.findViewHolderForAdapterPosition(dragFrom), dragTo, viewHolder)
        }
        dragFrom = RecyclerView.NO_POSITION
        dragTo = RecyclerView.NO_POSITION
    }
}
