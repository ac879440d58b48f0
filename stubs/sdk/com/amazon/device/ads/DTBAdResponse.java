// Stand-in for Amazon Publisher Services (not served here): a winning bid; no bid is ever won here, so none is ever made.
package com.amazon.device.ads;

import java.util.List;
import java.util.Map;

public interface DTBAdResponse {
    /** Key-values to add to the display ad request that the bid targets. */
    Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams();
}
