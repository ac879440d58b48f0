// Stand-in for the Google IMA SDK (not served here): why a video ad could not be loaded or played.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    public AdError(String message) {
        super(message);
    }
}
