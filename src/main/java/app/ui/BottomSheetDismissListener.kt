/*
 * One-shot listener that undoes the bottom sheet's changes to the screen when the sheet is
 * dismissed. If the activity's content view changed, it puts the current one back in place of the
 * stored view. It then returns the opaque views to full alpha with no layer, clears the sheet's
 * background color and unregisters itself.
 */
package app.ui

import android.graphics.Color
import android.view.View
import util.DisplayUtils
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import com.flipboard.bottomsheet.OnSheetDismissedListener

class BottomSheetDismissListener(
    private val activity: FlipboardActivity, private val contentView: View,
    private val opaqueViews: List<View>
) : OnSheetDismissedListener {

    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
        // This compares identity, so a different view object is swapped in even when it is equal
        // to the stored one.
        if (activity.contentView2 !== contentView) {
            DisplayUtils.replaceView(contentView, activity.contentView2, true)
        }
        for (view in opaqueViews) {
            view.setLayerType(View.LAYER_TYPE_NONE, null)
            view.alpha = 1f
        }
        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
        // Removing itself means each registration reacts to only one dismissal.
        bottomSheetLayout.removeOnSheetDismissedListener(this)
    }
}
