// Stand-in for Firebase Analytics (not served here): analytics events go to android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs the event [name] with its parameters, if any. */
    public void logEvent(String name, Bundle params) {
        Log.d(TAG, params == null ? name : name + " " + params);
    }
}
