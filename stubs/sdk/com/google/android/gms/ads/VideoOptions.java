// Stand-in for Google Mobile Ads (not served here): how video ads are played.
package com.google.android.gms.ads;

public final class VideoOptions {
    private final boolean customControlsRequested;

    private VideoOptions(boolean customControlsRequested) {
        // The flag is kept, but there is no getter to read it back, unlike Google Mobile Ads.
        this.customControlsRequested = customControlsRequested;
    }

    public static final class Builder {
        private boolean customControlsRequested;

        public Builder setCustomControlsRequested(boolean requested) {
            customControlsRequested = requested;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(customControlsRequested);
        }
    }
}
