package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import resources.StyleRes

/**
 * A bottom sheet dialog whose swipe-to-dismiss behavior can be switched on and off.
 */
class SwipeDismissBottomSheetDialog(
        context: Context,
        theme: Int = StyleRes.BottomSheetDialogTheme
) : BottomSheetDialog(context, theme) {
    var swipeDismissable = true
        set(value) {
            field = value
            behavior.isHideable = swipeDismissable
        }

    /**
     * super.setCancelable also changes the behavior's hideable flag, so the swipe setting is
     * reapplied afterwards to keep it in force.
     */
    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        behavior.isHideable = swipeDismissable
    }
}
