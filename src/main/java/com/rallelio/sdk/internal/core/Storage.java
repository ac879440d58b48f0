package com.rallelio.sdk.internal.core;

import android.content.Context;
import android.content.SharedPreferences;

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
}
