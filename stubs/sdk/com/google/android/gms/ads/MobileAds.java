// Stand-in for Google Mobile Ads (not served here): SDK set-up; there is no ad server, so nothing is contacted.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private static final String TAG = "MobileAds";
    private static boolean initialized;

    private MobileAds() {
    }

    public static synchronized void initialize(Context context) {
        initialized = true;
    }

    /** The ad inspector of the real SDK is not available: says so in the log. */
    public static void openDebugMenu(Context context, String adUnitId) {
        Log.i(TAG, "Debug menu for ad unit " + adUnitId + " not available (SDK initialized: " + initialized + ")");
    }
}
