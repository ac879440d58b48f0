/*
 * FlintServer: a stand-in for Flint, Flipboard's ad server (FlintAdApi), for running the app in tests.
 *
 * A small HTTP server on 127.0.0.1 (a free port chosen at start) that holds an ad inventory, read from
 * flint.json next to this file (or given to the constructor): each ad names the sections it may run in
 * ("*" for any). A placement request (v1/section_ads) is answered with the next ad of the inventory that
 * fits the section and the asked ad type, numbered with a query id of its own and with the impression and
 * click values that the app reports back; a section that no ad fits gets an empty ad list (no fill).
 * Impressions and clicks (v1/impression) and metrics (v1/metric) are counted per value and event.
 *
 * The app reaches it through AdOverrideSettings: the global preference "pref_key_flint_base_url_override"
 * set to the URL that start() returns.
 *
 * Plain Java 17: the JDK's com.sun.net.httpserver and Gson.
 */
package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlintServer {
    private final List<JsonObject> inventory = new ArrayList<>();
    private final Map<String, JsonObject> served = new LinkedHashMap<>();
    private final Map<String, Integer> events = new LinkedHashMap<>();
    private final Map<String, Integer> metrics = new LinkedHashMap<>();
    private final List<Map<String, String>> placementRequests = new ArrayList<>();
    private long nextQueryId = 1;
    private int nextAd = 0;
    private HttpServer server;

    /** A server with the inventory of flint.json: the one next to this class on the classpath, else stubs/flapserver/flint.json. */
    public FlintServer() throws IOException {
        this(readInventory());
    }

    public FlintServer(JsonObject data) {
        for (JsonElement e : data.getAsJsonArray("ads")) inventory.add(e.getAsJsonObject());
    }

    private static JsonObject readInventory() throws IOException {
        InputStream in = FlintServer.class.getResourceAsStream("flint.json");
        if (in == null) {
            return JsonParser.parseString(Files.readString(Path.of("stubs", "flapserver", "flint.json"))).getAsJsonObject();
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Starts the server on a free loopback port and returns its base URL (without a trailing slash). */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** How many times [event] (impression, click, skipped, unplaced...) was reported for the ad with this id. */
    public synchronized int eventCount(String adId, String event) {
        int count = 0;
        for (Map.Entry<String, Integer> e : events.entrySet()) {
            String[] key = e.getKey().split("\n");
            JsonObject ad = served.get(key[0]);
            if (ad != null && adId.equals(ad.get("ad_id").getAsString()) && key[1].equals(event)) count += e.getValue();
        }
        return count;
    }

    /** How many times the metric was reported. */
    public synchronized int metricCount(String metric) {
        return metrics.getOrDefault(metric, 0);
    }

    /** The parameters of each placement request, in order. */
    public synchronized List<Map<String, String>> placementRequests() {
        return new ArrayList<>(placementRequests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
        JsonObject answer;
        synchronized (this) {
            switch (path) {
                case "v1/section_ads": answer = sectionAds(params); break;
                case "v1/impression": answer = count(events, params.get("value") + "\n" + params.get("event")); break;
                case "v1/metric": answer = count(metrics, params.get("metric")); break;
                default: answer = null;
            }
        }
        byte[] bytes = (answer == null ? "{\"success\":false}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The next ad of the inventory that runs in the section (and is of the asked type), or none. */
    private JsonObject sectionAds(Map<String, String> params) {
        placementRequests.add(params);
        String sectionId = params.get("section_id");
        String adType = params.get("ad_type");
        JsonArray ads = new JsonArray();
        for (int i = 0; i < inventory.size(); i++) {
            JsonObject candidate = inventory.get((nextAd + i) % inventory.size());
            if (!runsIn(candidate, sectionId)) continue;
            if (adType != null && !adType.equals(candidate.get("ad_type").getAsString())) continue;
            nextAd = (nextAd + i + 1) % inventory.size();
            ads.add(serve(candidate, params));
            break;
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.add("ads", ads);
        return result;
    }

    private static boolean runsIn(JsonObject ad, String sectionId) {
        for (JsonElement section : ad.getAsJsonArray("sections")) {
            if (section.getAsString().equals("*") || section.getAsString().equals(sectionId)) return true;
        }
        return false;
    }

    /** A copy of the inventory ad for this request: its query id, impression and click values. */
    private JsonObject serve(JsonObject candidate, Map<String, String> params) {
        JsonObject ad = candidate.deepCopy();
        ad.remove("sections");
        long queryId = nextQueryId++;
        String id = ad.get("ad_id").getAsString();
        String impressionValue = "imp-" + queryId + "-" + id;
        ad.addProperty("queryId", queryId);
        ad.addProperty("impressionValue", impressionValue);
        ad.addProperty("click_value", "click-" + queryId + "-" + id);
        if (ad.has("item")) ad.getAsJsonObject("item").addProperty("id", "flint-" + queryId);
        served.put(impressionValue, ad);
        served.put("click-" + queryId + "-" + id, ad);
        return ad;
    }

    private static JsonObject count(Map<String, Integer> counts, String key) {
        counts.merge(key, 1, Integer::sum);
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        return result;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
