// Stand-in for the old Android support library's AccessibilityRecordCompat (com.android.support:support-v4, not served
// here), which the served snackbar library (com.nispok:snackbar) calls: sets the source view of the platform's record.
package android.support.v4.view.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public final class AccessibilityRecordCompat {
    private final AccessibilityRecord record;

    AccessibilityRecordCompat(AccessibilityRecord record) {
        this.record = record;
    }

    public void setSource(View source) {
        record.setSource(source);
    }
}
