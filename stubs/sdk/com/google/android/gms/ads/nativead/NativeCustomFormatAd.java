// Stand-in for Google Mobile Ads (not served here): a custom-format native ad's assets; no ad server fills a request here, so none is ever made.
package com.google.android.gms.ads.nativead;

import android.view.View;

import java.util.List;

public interface NativeCustomFormatAd {
    String getCustomFormatId();

    List<String> getAvailableAssetNames();

    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    /** Reports a click on the asset [assetName]. */
    void performClick(String assetName);

    DisplayOpenMeasurement getDisplayOpenMeasurement();

    void destroy();

    /** Open Measurement of the ad's display. */
    interface DisplayOpenMeasurement {
        void setView(View view);

        void start();
    }

    /** Told when an AdLoader has loaded a custom-format ad. */
    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    /** Told when an asset of a custom-format ad is clicked. */
    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
