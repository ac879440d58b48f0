/*
 * Drives the bottom sheet's look while it slides. The layout asks getDimAlpha for the dim level
 * and calls transformView for each position. transformView turns the position into one progress
 * value that moves and shrinks bottomSheetView toward its targets, fades the opaque views and
 * blends opaqueBackground between two colors.
 */
package app.ui

import android.animation.ArgbEvaluator
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.ViewTransformer

class BottomSheetSlideListener(
    private val targetScale: Float,
    private val bottomSheetView: View,
    private val translationXTarget: Float,
    private val translationYTarget: Float,
    private val opaqueViews: List<View>,
    private val opaqueBackground: ColorDrawable,
    private val argbEvaluator: ArgbEvaluator,
    private val opaqueStartColor: Int,
    private val opaqueEndColor: Int
) : ViewTransformer {
    override fun getDimAlpha(calculatedTranslation: Float, expandedTranslation: Float, contentOffset: Float, bottomSheetLayout: BottomSheetLayout,
                   contentView: View
    ): Float {
        // Example: height 1000, contentOffset 200 and calculatedTranslation 600 give 400 / 800 =
        // 0.5, so the alpha is 0.35. Any translation below contentOffset clamps to 0, and the
        // alpha reaches 0.7 when the translation equals the height.
        val progress = Math.max(calculatedTranslation - contentOffset, 0f) / (bottomSheetLayout.height - contentOffset)
        return progress * 0.7f
    }

    override fun transformView(progress: Float, translationFromStart: Float, translationFromEnd: Float, bottomSheetLayout: BottomSheetLayout,
                   contentView: View
    ) {
        var progress = progress
        // Progress becomes a fraction of translationFromEnd and is capped at 1, for example 150 /
        // 300 = 0.5. There is no floor, so a negative ratio passes through.
        progress = Math.min(progress / translationFromEnd, 1f)
        // With targetScale 0.8 and progress 0.5, scale = 1 - 0.5 * 0.2 = 0.9. At progress 1 it
        // equals targetScale.
        var scale = 1.0f - progress * (1.0f - targetScale)
        // A 0 / 0 ratio makes progress NaN and so the scale NaN. Resetting to 1 keeps the view at
        // full size.
        if (java.lang.Float.isNaN(scale) || java.lang.Float.isInfinite(scale)) {
            scale = 1.0f
        }
        bottomSheetView.translationX = progress * translationXTarget
        bottomSheetView.translationY = progress * translationYTarget
        bottomSheetView.scaleX = scale
        bottomSheetView.scaleY = scale
        for (view in opaqueViews) {
            view.alpha = 1.0f - progress
        }
        // ArgbEvaluator interpolates each color channel separately and returns a boxed Integer,
        // which is why the cast is needed.
        val color = argbEvaluator.evaluate(progress, opaqueStartColor, opaqueEndColor) as Int
        opaqueBackground.color = color

    }

}
