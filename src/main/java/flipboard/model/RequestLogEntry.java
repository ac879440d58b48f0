/*
 * Record of one HTTP request's timing, sizes, status and response, with static checks that
 * classify a URL as an API request or an ad API request. clear() resets every field so that an
 * instance can be filled again.
 */
package flipboard.model;

import flipboard.service.AdOverrideSettings;

import java.util.Map;

import json.SerializableBase;

public class RequestLogEntry extends SerializableBase {

    public long startTimeUTC;
    public String url;
    public long timeTakenMillis;
    public int statusCode;
    public long postBodySizeBytes;
    public String flJobId;
    public String httpMethod;
    public boolean finished;
    public long responseSizeBytes;
    public Map<String, Object> response;

    public boolean isFlipboardApiRequest() {
        return isFlipboardApiRequest(url);
    }

    public static boolean isFlipboardApiRequest(String url) {
        // A URL counts only if it contains the API domain and none of the excluded host or
        // static-path substrings; a null URL returns false.
        return url != null && url.contains("news.example")
                && !url.contains("cdn.news.example")
                && !url.contains("issues.example")
                && !url.contains("https://bugbot.news.example")
                && !url.contains("news.example/v1/static");
    }

    public static boolean isAdApiRequest(String url) {
        String adApiHost = AdOverrideSettings.getAdApiHost();
        String adApiPath = AdOverrideSettings.getAdApiPath();
        // Ad requests are a subset of API requests: the URL must first pass the API check, then
        // contain either the configured ad host or the configured ad path.
        if (isFlipboardApiRequest(url)) {
            if (url.contains(adApiHost) || url.contains(adApiPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores each field to its default value of 0, null or false.
     */
    public void clear() {
        startTimeUTC = 0;
        url = null;
        timeTakenMillis = 0;
        statusCode = 0;
        postBodySizeBytes = 0;
        flJobId = null;
        httpMethod = null;
        finished = false;
        responseSizeBytes = 0;
        response = null;
    }
}
