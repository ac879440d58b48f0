/*
 * Waits for the sheet to reach HIDDEN. Then it restores the saved background on the activity's
 * content view, only when wasAlreadyHidden is true, and unregisters itself so it runs once.
 */
package app.ui

import android.graphics.drawable.Drawable
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity

class BottomSheetRestoreListener(
    private val wasAlreadyHidden: Boolean,
    private val activity: FlipboardActivity,
    private val background: Drawable
) : BottomSheetLayout.OnSheetStateChangeListener {

    override fun onSheetStateChanged(status: BottomSheetLayout.State) {
        if (status == BottomSheetLayout.State.HIDDEN) {
            if (wasAlreadyHidden) {
                activity.contentView2.background = background
            }
            // Other states leave the listener registered and change nothing.
            activity.bottomSheet.removeOnSheetStateChangeListener(this)
        }
    }
}
