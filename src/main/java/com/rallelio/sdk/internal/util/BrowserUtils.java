package com.rallelio.sdk.internal.util;

/** Helpers of the SDK's browser. */
public final class BrowserUtils {

    private BrowserUtils() {
    }

    /** The url without its query and fragment. */
    public static String stripParameters(String url) {
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) end = query;
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        return url.substring(0, end);
    }
}
