package com.rallelio.sdk.internal.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The SDK's small persistent values: the versions of the resources kept on disk. */
public class Storage {

    private final SharedPreferences preferences;

    public Storage(Context context) {
        preferences = context.getSharedPreferences("rallelio_sdk", Context.MODE_PRIVATE);
    }

    public String getRemoteResourceVersion(String fileName) {
        return preferences.getString("remote_resource_version_" + fileName, null);
    }

    public void setRemoteResourceVersion(String fileName, String version) {
        preferences.edit().putString("remote_resource_version_" + fileName, version).apply();
    }

    public String getWebViewMetricsJsVersion() {
        return preferences.getString("webview_metrics_js_version", null);
    }

    public void setWebViewMetricsJsVersion(String version) {
        preferences.edit().putString("webview_metrics_js_version", version).apply();
    }

    /** The base URL of the SDK's API that the app set, or null for the SDK's own. */
    public String getApiBaseUrl() {
        return preferences.getString("api_base_url", null);
    }

    public void setApiBaseUrl(String baseUrl) {
        preferences.edit().putString("api_base_url", baseUrl).apply();
    }

    /** This install's user identifier: made the first time it is asked for, then kept. */
    public synchronized String getUserIdentifier() {
        String identifier = preferences.getString("user_identifier", null);
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            preferences.edit().putString("user_identifier", identifier).apply();
        }
        return identifier;
    }
}
