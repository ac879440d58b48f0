package com.rallelio.sdk.internal.models;

import android.net.Uri;

/** What the API tells of the partner behind a link: its source token, name and icon. */
public class MetaInfo {

    private final String sourceToken;
    private final String appName;
    private final Icon icon;
    private final boolean unsupportedUrl;

    public MetaInfo(String sourceToken, String appName, Icon icon, boolean unsupportedUrl) {
        this.sourceToken = sourceToken;
        this.appName = appName;
        this.icon = icon;
        this.unsupportedUrl = unsupportedUrl;
    }

    public String getSourceToken() {
        return sourceToken;
    }

    public String getAppName() {
        return appName;
    }

    public Icon getIcon() {
        return icon;
    }

    /** Whether the link is to a page of the partner that the SDK does not support. */
    public boolean isUnsupportedUrl() {
        return unsupportedUrl;
    }

    /** The partner's icon. */
    public static class Icon {
        private final Uri url;

        public Icon(Uri url) {
            this.url = url;
        }

        public Uri getUrl() {
            return url;
        }
    }
}
