// Stand-in for the Google IMA SDK (not served here): an event in the life of a video ad.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    enum AdEventType {
        STARTED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED
    }

    /** Told of each ad event. */
    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
