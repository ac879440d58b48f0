package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

/**
 * Fades a sheet's view in as it is pulled up to its peeked position.
 */
class SheetAdapter : BaseViewTransformer() {
    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View) {
        parent.sheetView?.alpha = if (peekedTranslation > 0f) (translation / peekedTranslation).coerceIn(0f, 1f) else 1f
    }
}
