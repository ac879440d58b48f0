/*
 * Holds a snapshot of one browser session: the app, its meta info, the link, the last opened URL,
 * a state Bundle and a creation time. Snapshots sort by that time, and the brand logo URL is
 * worked out on first request. The public constructor stamps the current time and an empty Bundle;
 * the package-private one takes both as given.
 */
package com.rallelio.sdk.internal.browser;

import android.net.Uri;
import android.os.Bundle;

import com.rallelio.sdk.internal.models.App;
import com.rallelio.sdk.internal.models.MetaInfo;
import com.rallelio.sdk.internal.util.BrowserUtils;
import com.rallelio.sdk.models.Link;

import java.util.Objects;

public final class CachedBrowserState implements Comparable<CachedBrowserState> {

    private final App app;
    private final MetaInfo metaInfo;
    private final Link link;
    private final String lastOpenedUrl;
    private final Bundle browserStateBundle;
    /**
     * Not final, since the logo URL is only filled on the first call to getBrandLogoUrl.
     */
    private Uri brandLogoUrl;

    private final long timestamp;

    CachedBrowserState(long timestamp, MetaInfo metaInfo, Link link, App app, String lastOpenedUrl, Bundle stateBundle) {
        this.timestamp = timestamp;
        this.metaInfo = metaInfo;
        this.link = link;
        this.app = app;
        this.lastOpenedUrl = lastOpenedUrl;
        this.browserStateBundle = stateBundle;
    }

    public CachedBrowserState(MetaInfo metaInfo, Link link, App app, String lastOpenedUrl) {
        this(System.currentTimeMillis(), metaInfo, link, app, lastOpenedUrl, new Bundle());
    }

    private static Uri getBrandLogoUrl(MetaInfo metaInfo, Link link) {
        // The icon URL from the meta info is used when it exists; otherwise a 256-pixel favicon
        // lookup is built from the link's browser link with its parameters stripped. A null
        // browser link becomes the text "null" through String.valueOf.
        if (metaInfo.getIcon() != null && metaInfo.getIcon().getUrl() != null) {
            return metaInfo.getIcon().getUrl();
        }
        return Uri.parse(String.format("https://www.google.com/s2/favicons?sz=256&domain_url=%s", BrowserUtils.stripParameters(String.valueOf(link.getBrowserLink()))));
    }

    @Override
    public int compareTo(CachedBrowserState other) {
        // Older snapshots sort first. Long.compare avoids the overflow a subtraction could hit,
        // and two snapshots with equal timestamps compare as 0 even when their other fields
        // differ.
        return Long.compare(timestamp, other.timestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || CachedBrowserState.class != o.getClass()) {
            return false;
        }

        CachedBrowserState that = (CachedBrowserState) o;
        return timestamp == that.timestamp &&
            Objects.equals(app, that.app) &&
            Objects.equals(metaInfo, that.metaInfo) &&
            Objects.equals(link, that.link) &&
            Objects.equals(lastOpenedUrl, that.lastOpenedUrl) &&
            Objects.equals(browserStateBundle, that.browserStateBundle) &&
            Objects.equals(brandLogoUrl, that.brandLogoUrl);
    }

    public App getApp() {
        return app;
    }

    public Uri getBrandLogoUrl() {
        // The first call computes the URL and keeps it, so later calls return the same Uri.
        if (brandLogoUrl == null) { // Lazy load the brand logo url
            brandLogoUrl = getBrandLogoUrl(metaInfo, link);
        }
        return brandLogoUrl;
    }

    public String getBrandName() {
        return metaInfo.getAppName();
    }

    /**
     * Returns the Bundle that is held, not a copy, so callers that write to it change this
     * snapshot.
     */
    public Bundle getBrowserStateBundle() {
        return browserStateBundle;
    }

    public String getLastOpenedUrl() {
        return lastOpenedUrl;
    }

    public Link getLink() {
        return link;
    }

    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, app, metaInfo, link, browserStateBundle, lastOpenedUrl, brandLogoUrl);
    }
}
