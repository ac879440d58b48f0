// Stand-in for Amazon Publisher Services (not served here): told how a bid request ended.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse adResponse);
}
