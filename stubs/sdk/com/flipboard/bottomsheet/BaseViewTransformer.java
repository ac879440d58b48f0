// Stand-in for Flipboard's bottomsheet library (not served here): a ViewTransformer that dims the content as the sheet rises.
package com.flipboard.bottomsheet;

import android.view.View;

public abstract class BaseViewTransformer implements ViewTransformer {
    /** The dim of the content when the sheet is fully expanded. */
    static final float MAX_DIM_ALPHA = 0.7f;

    static float dimAlphaFor(float translation, float maxTranslation) {
        return maxTranslation <= 0f ? 0f : MAX_DIM_ALPHA * Math.min(translation / maxTranslation, 1f);
    }

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        return dimAlphaFor(translation, maxTranslation);
    }
}
