package app.ui

import android.graphics.drawable.Drawable
import android.view.View
import cj.DisplayUtils
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity

class BottomSheetStateListener(
    private val activity: FlipboardActivity,
    private val targetView: View,
    private val originalBackground: Drawable
) : BottomSheetLayout.OnSheetStateChangeListener {

    override fun onSheetStateChanged(status: BottomSheetLayout.State) {
        if (status != BottomSheetLayout.State.EXPANDED) {
            DisplayUtils.hideKeyboard(activity)
        }
        if (status == BottomSheetLayout.State.HIDDEN) {
            activity.bottomSheet.E(this)
            targetView.background = originalBackground
        }
    }
}
