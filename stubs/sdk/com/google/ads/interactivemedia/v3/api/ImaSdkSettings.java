// Stand-in for the Google IMA SDK (not served here): settings of the video ad SDK.
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkSettings {
    private String language;

    ImaSdkSettings() {
    }

    /** The language ad UI is shown in, as an ISO 639 code. */
    public void setLanguage(String language) {
        // Stored only: there is no getLanguage() to read it back, unlike the IMA SDK.
        this.language = language;
    }
}
