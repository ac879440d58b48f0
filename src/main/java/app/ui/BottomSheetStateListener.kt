/*
 * Hides the soft keyboard in every sheet state except EXPANDED. On HIDDEN it also unregisters
 * itself and gives targetView back its original background.
 */
package app.ui

import android.graphics.drawable.Drawable
import android.view.View
import util.DisplayUtils
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity

class BottomSheetStateListener(
    private val activity: FlipboardActivity,
    private val targetView: View,
    private val originalBackground: Drawable
) : BottomSheetLayout.OnSheetStateChangeListener {

    override fun onSheetStateChanged(status: BottomSheetLayout.State) {
        if (status != BottomSheetLayout.State.EXPANDED) {
            // This runs before the HIDDEN check, so the keyboard is also hidden on the final
            // HIDDEN event.
            DisplayUtils.hideSoftKeyboard(activity)
        }
        if (status == BottomSheetLayout.State.HIDDEN) {
            activity.bottomSheet.removeOnSheetStateChangeListener(this)
            targetView.background = originalBackground
        }
    }
}
