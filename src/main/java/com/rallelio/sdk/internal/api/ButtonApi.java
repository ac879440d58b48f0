package com.rallelio.sdk.internal.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's web API. */
public class ButtonApi {

    private final String baseUrl;

    private volatile String userIdentifier;

    private volatile String ifa;

    public ButtonApi() {
        this("https://api.rallelio.com");
    }

    /** An API at {@code baseUrl} (its scheme, host and port). */
    public ButtonApi(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The user the requests are made for (sent as the X-Rallelio-User header). */
    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    /** The device's advertising id the requests carry (the app gives it from Google Play services). */
    public void setIfa(String ifa) {
        this.ifa = ifa;
    }

    /** The advertising id; the all-zero id, as Android gives when ad tracking is limited, when none was given. */
    public String getIfa() {
        return ifa != null ? ifa : "00000000-0000-0000-0000-000000000000";
    }

    /** Tells the API that the user tapped into a partner's offer. */
    public JSONObject postTap(String sourceToken, String campaignId) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("source_token", sourceToken);
        body.put("campaign_id", campaignId);
        return post("/v1/app/tap", body);
    }

    /** Reports a page the user viewed in the browser; the answer says how it matched the merchant's pages. */
    public JSONObject postBrowserActivity(String url, String sourceToken, String campaignId, String merchantOrgId,
                                          List<String> flags, JSONObject browserActivity)
            throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("url", url);
        body.put("source_token", sourceToken);
        body.put("campaign_id", campaignId);
        body.put("merchant_org_id", merchantOrgId);
        body.put("flags", flags != null ? new JSONArray(flags) : new JSONArray());
        body.put("activity", browserActivity);
        return post("/v1/app/browser-activity", body);
    }

    /** Tells the API that the user saw a boost. */
    public JSONObject postBoostView(String boostViewId) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("boost_view_id", boostViewId);
        return post("/v1/app/boost/view", body);
    }

    /** Sends one of the SDK's events (see EventTracker). */
    public JSONObject postEvent(JSONObject event) throws IOException, JSONException {
        return post("/v1/app/events", event);
    }

    private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (userIdentifier != null) {
                connection.setRequestProperty("X-Rallelio-User", userIdentifier);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("POST " + path + ": HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) response.write(buffer, 0, n);
                return new JSONObject(response.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The body of the script at {@code url} (a URL the API gave out). */
    public byte[] getWebViewJavascript(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("GET " + url + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
