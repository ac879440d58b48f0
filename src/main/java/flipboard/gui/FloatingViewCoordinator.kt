package flipboard.gui

import android.view.View
import android.view.ViewGroup

/**
 * Shows views floating over a feed (e.g. a video ad), one per feed position.
 */
class FloatingViewCoordinator(private val container: ViewGroup) {
    private val floaters = mutableMapOf<Int, View>()
    private var onDismissed: (() -> Unit)? = null

    /** Shows [view] over the feed for the item at [position]. */
    fun show(view: View, position: Int) {
        floaters.put(position, view)?.takeIf { it !== view }?.let { container.removeView(it) }
        if (view.parent !== container) {
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view)
        }
        view.visibility = View.VISIBLE
    }

    /** Called when a floater is removed. */
    fun onDismissed(action: () -> Unit) {
        onDismissed = action
    }

    /** Hides the floater of [position], keeping it for later. */
    fun hideAt(position: Int) {
        floaters[position]?.visibility = View.GONE
    }

    fun removeFloater(position: Int) {
        floaters.remove(position)?.let {
            container.removeView(it)
            onDismissed?.invoke()
        }
    }

    fun reset() {
        floaters.values.forEach { container.removeView(it) }
        floaters.clear()
    }
}
