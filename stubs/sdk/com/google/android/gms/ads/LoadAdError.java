// Stand-in for Google Mobile Ads (not served here): why an ad request failed; without an ad server every request ends in no fill.
package com.google.android.gms.ads;

public final class LoadAdError {
    /** The request went through but there was no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "LoadAdError(" + code + ", " + message + ")";
    }
}
