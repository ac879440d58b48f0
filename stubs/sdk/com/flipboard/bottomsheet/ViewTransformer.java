// Stand-in for Flipboard's bottomsheet library (not served here): changes the content view as the sheet moves.
package com.flipboard.bottomsheet;

import android.view.View;

public interface ViewTransformer {
    /**
     * Called as the sheet moves. [translation] is how much of the sheet shows above the bottom edge,
     * [maxTranslation] how much shows when it is expanded, [peekedTranslation] how much shows when it is
     * peeked; [view] is the content view under the sheet.
     */
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    /** How dark (0 to 1) the content view is dimmed at this position of the sheet. */
    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
