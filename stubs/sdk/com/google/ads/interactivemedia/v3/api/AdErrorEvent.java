// Stand-in for the Google IMA SDK (not served here): a video ad error.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
    AdError getError();

    /** Told of each ad error. */
    interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
