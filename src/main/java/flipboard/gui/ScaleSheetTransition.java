/*
 * Shrinks and shifts the content behind a bottom sheet as the sheet moves, on phones only; on
 * tablets the transform returns at once.
 */
package flipboard.gui;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.service.FlipboardManager;

import com.flipboard.bottomsheet.BaseViewTransformer;

import app.resources.ColorRes;
import util.DisplayUtils;

public class ScaleSheetTransition extends BaseViewTransformer {

    @Override
    public void transformView(float sheetTop, float peekSheetTop, float collapsedSheetTop, BottomSheetLayout bottomSheetLayout, View parallax) {
        if (FlipboardManager.getInstance().isTablet()) {
            return;
        }
        // rangeRatio is sheetTop over collapsedSheetTop, capped at 1, and scale blends linearly
        // from 1 down to 0.9; for example, a ratio of 0.5 gives a scale of 0.95.
        float rangeRatio = Math.min(sheetTop / collapsedSheetTop, 1.0f);
        float scale = 1.0f - rangeRatio + 0.9f * rangeRatio;

        parallax.setScaleX(scale);
        parallax.setScaleY(scale);

        // While the sheet sits between the top and the layout's full height, a background color
        // shows behind the scaled content and a hardware layer is used; at either end both are
        // cleared.
        if (sheetTop != 0 && sheetTop != bottomSheetLayout.getHeight()) {
            int colorInt = ContextCompat.getColor(parallax.getContext(), ColorRes.sheet_background);
            bottomSheetLayout.setBackgroundColor(colorInt);
            parallax.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            bottomSheetLayout.setBackgroundColor(0);
            parallax.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        float crappyRatio = rangeRatio * 20f;
        parallax.setTranslationY(-((1f - scale) * parallax.getHeight()) / 2f
                + crappyRatio * parallax.getContext().getResources().getDisplayMetrics().density);
    }
}
