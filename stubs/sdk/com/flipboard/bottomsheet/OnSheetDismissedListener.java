// Stand-in for Flipboard's bottomsheet library (not served here): told when the sheet of a BottomSheetLayout is dismissed.
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
