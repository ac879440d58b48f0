/*
 * RallelioServer: a stand-in for the browser-tabs SDK's web API (com.rallelio.sdk, ButtonApi), for running the
 * SDK's commands in tests.
 *
 * A small HTTP server on 127.0.0.1 (a free port chosen at start) that serves the scripts the SDK downloads.
 * publish() keeps a script under the URL form that the SDK's RemoteResourceMetadata reads
 * (.../name-version-sha256.ext, the hash computed from the script) and returns that URL; replace() changes
 * the body behind a URL, as a file changed on a server. Unknown paths get 404.
 *
 * It also answers the SDK's POSTs (ButtonApi.postTap, postBrowserActivity, postBoostView) and keeps each of them
 * (path, X-Rallelio-User header, JSON body) for posted(): a tap gets the next tap id; a browser activity gets the
 * match type and script of the page addPage() registered for its url ("none" for other pages); a boost view gets
 * the number of views of that boost so far; an event (EventTracker) gets its name and the number of events so far.
 *
 * Plain Java 17: the JDK's com.sun.net.httpserver.
 */
package rallelioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RallelioServer {
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String[]> posts = new ArrayList<>();
    private final Map<String, String[]> pages = new HashMap<>();
    private final Map<String, Integer> boostViews = new HashMap<>();
    private HttpServer server;

    /** Starts the server on a free loopback port and returns its base URL. */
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

    /** Keeps [script] as version [version] of [name] and returns its URL. */
    public synchronized String publish(String name, String version, String script) {
        String path = "/webview/" + name + "-" + version + "-" + sha256(script) + ".js";
        files.put(path, script.getBytes(StandardCharsets.UTF_8));
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves [script] at [url] from now on. */
    public synchronized void replace(String url, String script) {
        files.put(URI.create(url).getPath(), script.getBytes(StandardCharsets.UTF_8));
    }

    /** Makes a browser activity on [url] answer with [matchType] and [script]. */
    public synchronized void addPage(String url, String matchType, String script) {
        pages.put(url, new String[]{matchType, script});
    }

    /** The POSTs kept so far on [path], oldest first: each {X-Rallelio-User header, JSON body}. */
    public synchronized List<String[]> posted(String path) {
        List<String[]> kept = new ArrayList<>();
        for (String[] post : posts) {
            if (post[0].equals(path)) kept.add(new String[]{post[1], post[2]});
        }
        return kept;
    }

    private synchronized String answer(String path, String user, String request) {
        String object;
        switch (path) {
            case "/v1/app/tap":
                object = "{\"id\":\"tap-" + (posted(path).size() + 1) + "\"}";
                break;
            case "/v1/app/browser-activity": {
                String url = field(request, "url");
                String[] page = pages.get(url);
                object = "{\"url\":" + quote(url) + ",\"match_type\":" + quote(page != null ? page[0] : "none")
                        + ",\"script\":" + quote(page != null ? page[1] : null) + "}";
                break;
            }
            case "/v1/app/boost/view": {
                String id = field(request, "boost_view_id");
                int views = boostViews.getOrDefault(id, 0) + 1;
                boostViews.put(id, views);
                object = "{\"id\":" + quote(id) + ",\"views\":" + views + "}";
                break;
            }
            case "/v1/app/events":
                object = "{\"name\":" + quote(field(request, "name")) + ",\"events\":" + (posted(path).size() + 1) + "}";
                break;
            default:
                return null;
        }
        posts.add(new String[]{path, user, request});
        return "{\"meta\":{\"status\":\"ok\"},\"object\":" + object + "}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) request.write(buffer, 0, n);
            }
            String answer = answer(exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("X-Rallelio-User"), request.toString("UTF-8"));
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        byte[] body;
        synchronized (this) {
            body = files.get(exchange.getRequestURI().getPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/javascript");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The string value of [name] in the flat JSON object [json], or null. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!matcher.find()) return null;
        return matcher.group(1).replaceAll("\\\\(.)", "$1");
    }

    private static String quote(String text) {
        if (text == null) return "null";
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
