package app.ui

import android.graphics.Color
import android.view.View
import cj.DisplayUtils
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import i3.b_2

class BottomSheetDismissListener(
    private val activity: FlipboardActivity, private val contentView: View,
    private val opaqueViews: List<View>
) : b_2 {

    override fun a(bottomSheetLayout: BottomSheetLayout) {
        if (activity.contentView2 !== contentView) {
            DisplayUtils.replaceView(contentView, activity.contentView2, true)
        }
        for (view in opaqueViews) {
            view.setLayerType(View.LAYER_TYPE_NONE, null)
            view.alpha = 1f
        }
        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
        bottomSheetLayout.D(this)
    }
}
