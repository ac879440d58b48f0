// Stand-in for Google Mobile Ads (not served here): details of the response that delivered an ad.
package com.google.android.gms.ads;

public interface ResponseInfo {
    /** Class name of the mediation adapter that served the ad. */
    String getMediationAdapterClassName();
}
