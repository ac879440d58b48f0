/*
 * RallelioServer: a stand-in for the browser-tabs SDK's web API (com.rallelio.sdk, ButtonApi), for running the
 * SDK's commands in tests.
 *
 * A small HTTP server on 127.0.0.1 (a free port chosen at start) that serves the scripts the SDK downloads.
 * publish() keeps a script under the URL form that the SDK's RemoteResourceMetadata reads
 * (.../name-version-sha256.ext, the hash computed from the script) and returns that URL; replace() changes
 * the body behind a URL, as a file changed on a server. Unknown paths get 404.
 *
 * Plain Java 17: the JDK's com.sun.net.httpserver.
 */
package rallelioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class RallelioServer {
    private final Map<String, byte[]> files = new HashMap<>();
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

    private void handle(HttpExchange exchange) throws IOException {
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
}
