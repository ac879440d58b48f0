package common

import android.graphics.Rect
import android.view.View
import util.DisplayUtils

object AndroidUtil {
    @JvmStatic
    fun getScreenWidth(): Int = DisplayUtils.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = DisplayUtils.displayMetrics.heightPixels

    /** The nearest ancestor of [view] of type [type], or null. */
    @JvmStatic
    fun <T> findParent(view: View, type: Class<T>): T? {
        var parent = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) return type.cast(parent)
            parent = parent.parent
        }
        return null
    }

    /** Whether some of [view] is on the screen. */
    @JvmStatic
    fun isOnScreen(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())
}
