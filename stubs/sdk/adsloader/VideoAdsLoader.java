// Stand-in for the IMA ads loader of the video player (ExoPlayer's IMA extension, not served here): holds the IMA settings and the ad listeners; with no ad server it loads no ads.
package adsloader;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

public final class VideoAdsLoader {
    private final ImaSdkSettings imaSdkSettings;
    private final AdEvent.AdEventListener adEventListener;
    private final AdErrorEvent.AdErrorListener adErrorListener;

    private VideoAdsLoader(Builder builder) {
        imaSdkSettings = builder.imaSdkSettings;
        adEventListener = builder.adEventListener;
        adErrorListener = builder.adErrorListener;
    }

    public static final class Builder {
        private ImaSdkSettings imaSdkSettings;
        private AdEvent.AdEventListener adEventListener;
        private AdErrorEvent.AdErrorListener adErrorListener;

        public Builder(Context context) {
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public VideoAdsLoader build() {
            return new VideoAdsLoader(this);
        }
    }
}
