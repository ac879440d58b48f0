package activation

import android.view.View
import android.view.ViewGroup
import lifecycle.Activatable

object ViewActivation {
    /** Passes [active] down the view tree of [view] to every [Activatable] that does not handle its children itself. */
    @JvmStatic
    fun setActive(view: View?, active: Boolean) {
        if (view is Activatable && view.onActiveChanged(active)) return
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) setActive(view.getChildAt(i), active)
        }
    }
}
