package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

/**
 * Keeps the sheet's buttons at the bottom of the visible part of a peeked sheet.
 */
class ButtonsContainerTransformer(private val buttonsContainer: View) : BaseViewTransformer() {
    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View) {
        buttonsContainer.translationY = minOf(0f, translation - view.height)
    }
}
