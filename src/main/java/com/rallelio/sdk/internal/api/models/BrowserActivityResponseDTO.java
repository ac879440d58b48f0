/*
 * Reads the API's answer to a page report into three nullable strings. A null object gives a null
 * result, and each missing key leaves its field null rather than empty.
 */
package com.rallelio.sdk.internal.api.models;

import org.json.JSONObject;

/** The API's answer to a browser activity: {"url": ..., "match_type": ..., "script": ...}. */
public final class BrowserActivityResponseDTO {

    public final String url;
    public final String matchType;
    public final String script;

    private BrowserActivityResponseDTO(String url, String matchType, String script) {
        this.url = url;
        this.matchType = matchType;
        this.script = script;
    }

    public static BrowserActivityResponseDTO fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        return new BrowserActivityResponseDTO(
                object.optString("url", null),
                object.optString("match_type", null),
                object.optString("script", null));
    }
}
