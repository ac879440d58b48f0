/*
 * Turns URL strings and intents into store-install and app-deeplink intents. getMarketLink drives
 * the flow: it parses the string both as a Uri and as an intent URI, takes the package and
 * referrer from whichever holds them, builds an install intent with getInstallIntent, and reads
 * the fallback URL from the parsed intent's extras. The only state is the static host pattern, so
 * one instance can serve any number of calls.
 */
package com.rallelio.sdk.internal.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class BrowserUriParser {

    /**
     * Since matches() must cover the whole host, this accepts any host without whitespace that
     * ends in the literal suffix.
     */
    private static final Pattern BTTN_PATTERN = Pattern.compile("\\S*\\.*bttn\\.io$");

    public String getFallbackUrlFromIntent(Intent intent) {
        String fallbackUrl = null;

        Bundle extras = intent.getExtras();
        if (extras != null) {
            fallbackUrl = extras.getString("browser_fallback_url");
            // An empty extra is turned into null, so callers test only one case.
            if (fallbackUrl != null && fallbackUrl.isEmpty()) {
                fallbackUrl = null;
            }
        }

        return fallbackUrl;
    }

    public Intent getInstallIntent(String packageName, String referrer) {

        Intent installIntent;

        // A null or empty package yields an empty Intent, not null.
        if (packageName != null && !packageName.isEmpty()) {
            Uri installUri = Uri.parse("https://play.google.com/store/apps/details")
                    .buildUpon()
                    .appendQueryParameter("id", packageName)
                    .appendQueryParameter("referrer", referrer)
                    .build();

            installIntent = new Intent(Intent.ACTION_VIEW, installUri);
            // Pins the view intent to the store app's package so it does not open in a browser.
            installIntent.setPackage("com.android.vending");
        } else {
            installIntent = new Intent();
        }

        return installIntent;
    }

    public Intent getIntent(String url) {
        try {
            // URI_INTENT_SCHEME lets "intent:" URIs carry a package and extras, which
            // getMarketLink reads.
            return Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ignored) {
            // A syntax error yields an empty Intent, so callers never get null back.
            return new Intent();
        }
    }

    public MarketLink getMarketLink(String urlString) {
        if (urlString == null) {
            return null;
        }

        final Uri uri = getUri(urlString);
        final Intent intent = getIntent(urlString);
        final String packageName;

        // A package named in the intent URI wins over an "id" query parameter. For example, a
        // plain details URL with "?id=com.example.app" parses to an intent with no package, so the
        // query supplies "com.example.app".
        if (intent.getPackage() != null) {
            packageName = intent.getPackage();
        } else {
            packageName = uri.getQueryParameter("id");
        }
        final String referrer;

        // In the same way, a "market_referrer" extra wins over the "referrer" query parameter.
        if (intent.hasExtra("market_referrer")) {
            referrer = intent.getStringExtra("market_referrer");
        } else {
            referrer = uri.getQueryParameter("referrer");
        }
        final Intent installIntent = getInstallIntent(packageName, referrer);

        // Without a package there is nothing to install or open, so no link is returned.
        if (packageName == null || packageName.isEmpty()
                || installIntent == null) {
            return null;
        }

        return new MarketLink(packageName, installIntent, intent, getFallbackUrlFromIntent(intent));
    }

    public Uri getUri(String urlString) {
        return Uri.parse(urlString);
    }

    public boolean isButtonAssociatedIntentLink(Intent intent) {
        final boolean result;
        // Links that carry no data URI, or no host, are never counted as associated.
        final Uri data = intent.getData();

        if (data == null) {
            result = false;
        } else {
            final String host = data.getHost();
            result = host != null && BTTN_PATTERN.matcher(host).matches();
        }
        return result;
    }

    /**
     * Immutable result of getMarketLink, which is the only shown code that calls the private
     * constructor. It holds the store intent, the intent parsed from the original URL, and an
     * optional fallback URL.
     */
    public static class MarketLink {

        private final String packageName;
        private final Intent deeplinkToStore;
        private final Intent deeplinkToApp;

        private final String fallbackUrl;

        private MarketLink(String packageName, Intent deeplinkToStore, Intent deeplinkToApp, String fallbackUrl) {
            this.packageName = packageName;
            this.deeplinkToStore = deeplinkToStore;
            this.deeplinkToApp = deeplinkToApp;
            this.fallbackUrl = fallbackUrl;
        }

        public Intent getDeeplinkToApp() {
            return deeplinkToApp;
        }

        public Intent getDeeplinkToStore() {
            return deeplinkToStore;
        }

        public String getFallbackUrl() {
            return fallbackUrl;
        }

        public String getPackageName() {
            return packageName;
        }
    }
}
