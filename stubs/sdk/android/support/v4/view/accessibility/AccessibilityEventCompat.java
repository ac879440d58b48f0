// Stand-in for the old Android support library's AccessibilityEventCompat (com.android.support:support-v4, not served
// here), which the served snackbar library (com.nispok:snackbar) calls: the event's record, on the platform's own API.
package android.support.v4.view.accessibility;

import android.view.accessibility.AccessibilityEvent;

public final class AccessibilityEventCompat {
    private AccessibilityEventCompat() {
    }

    public static AccessibilityRecordCompat asRecord(AccessibilityEvent event) {
        return new AccessibilityRecordCompat(event);
    }
}
