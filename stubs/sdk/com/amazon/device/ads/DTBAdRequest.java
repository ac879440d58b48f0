// Stand-in for Amazon Publisher Services (not served here): a bid request; with no bidder to ask, every request fails with no fill.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();
    private final Map<String, String> customTargets = new LinkedHashMap<>();

    public void setSizes(DTBAdSize... adSizes) {
        sizes.clear();
        sizes.addAll(Arrays.asList(adSizes));
    }

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    /** Asks for bids: the callback hears of a no fill on the main thread. */
    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(
                new AdError("No fill for " + sizes + " with " + customTargets + ": no bidder in this build")));
    }
}
