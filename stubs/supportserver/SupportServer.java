/*
 * SupportServer: a stand-in for the support service's API that the support SDK's conversation messages call
 * (conversation.message.*), for running them in tests.
 *
 * A small HTTP server on 127.0.0.1 (a free port chosen at start) that keeps issues (and pre-issues), their
 * messages and the FAQ suggestions read in memory. It answers:
 *   POST /issues/{id}/messages/   a message sent to an issue: kept and returned as the service returns a message
 *                                 ({"id", "body", "type", "status", "created_at"}); an issue whose reopen window
 *                                 has passed answers 410 {"error": "reopen_expired"}.
 *   POST /faqs_suggestion_read/   a FAQ suggestion read (issue_id or preissue_id, message_id, faq_publish_id).
 *   POST /issues/                 a new conversation: an issue under a new id and token ({"id", "token"}), its
 *                                 first message the question (body).
 *   POST /faqs/                   the FAQs that faqs(...) was given ({"faqs": [...]}), which the SDK searches.
 * Each request about an issue must carry its issue's token: none gives 401 {"error": "token_missing"}, another one 401
 * {"error": "invalid_token"}; an unknown issue gives 404.
 *
 * The SDK reaches it through the base URL that core.AppContext is given (start() returns it).
 * Plain Java 17: the JDK's com.sun.net.httpserver and Gson.
 */
package supportserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SupportServer {
    private static final class Issue {
        final String token;
        final boolean reopenExpired;
        final List<JsonObject> messages = new ArrayList<>();

        Issue(String token, boolean reopenExpired) {
            this.token = token;
            this.reopenExpired = reopenExpired;
        }
    }

    private final Map<String, Issue> issues = new LinkedHashMap<>();
    private final List<Map<String, String>> faqReads = new ArrayList<>();
    private JsonArray faqs = new JsonArray();
    private HttpServer server;

    /** The FAQs, a JSON array of {"id", "publish_id", "question", "answer", "section"}. */
    public synchronized SupportServer faqs(String json) {
        faqs = JsonParser.parseString(json).getAsJsonArray();
        return this;
    }

    public synchronized List<String> issueIds() {
        return new ArrayList<>(issues.keySet());
    }

    /** Adds an issue (or a pre-issue: the same id space) whose requests carry [token]. */
    public synchronized SupportServer issue(String id, String token, boolean reopenExpired) {
        issues.put(id, new Issue(token, reopenExpired));
        return this;
    }

    public synchronized List<JsonObject> messages(String issueId) {
        return new ArrayList<>(issues.get(issueId).messages);
    }

    public synchronized List<Map<String, String>> faqReads() {
        return new ArrayList<>(faqReads);
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] parts = path.split("/");
        if (path.equals("/faqs_suggestion_read/")) {
            String issueId = form.containsKey("issue_id") ? form.get("issue_id") : form.get("preissue_id");
            if (!checked(exchange, issueId, form)) return;
            faqReads.add(form);
            send(exchange, 200, "{}");
        } else if (path.equals("/faqs/")) {
            JsonObject answer = new JsonObject();
            answer.add("faqs", faqs);
            send(exchange, 200, answer.toString());
        } else if (path.equals("/issues/")) {
            String id = "issue-" + (issues.size() + 1);
            while (issues.containsKey(id)) id = id + "x";
            Issue issue = new Issue(UUID.randomUUID().toString(), false);
            issues.put(id, issue);
            issue.messages.add(message(id + "-1", form.get("body"), "txt"));
            JsonObject answer = new JsonObject();
            answer.addProperty("id", id);
            answer.addProperty("token", issue.token);
            send(exchange, 200, answer.toString());
        } else if (parts.length == 4 && parts[1].equals("issues") && parts[3].equals("messages")) {
            if (!checked(exchange, parts[2], form)) return;
            Issue issue = issues.get(parts[2]);
            if (issue.reopenExpired) {
                send(exchange, 410, "{\"error\":\"reopen_expired\"}");
                return;
            }
            JsonObject message = message(parts[2] + "-" + (issue.messages.size() + 1), form.get("body"), form.get("type"));
            issue.messages.add(message);
            send(exchange, 200, message.toString());
        } else {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static JsonObject message(String id, String body, String type) {
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("body", body);
        message.addProperty("type", type);
        message.addProperty("status", 2);
        message.addProperty("created_at", System.currentTimeMillis());
        return message;
    }

    /** Whether the issue exists and the request carries its token; else the error has been answered. */
    private boolean checked(HttpExchange exchange, String issueId, Map<String, String> form) throws IOException {
        Issue issue = issueId == null ? null : issues.get(issueId);
        if (issue == null) {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        } else if (!form.containsKey("token")) {
            send(exchange, 401, "{\"error\":\"token_missing\"}");
        } else if (!form.get("token").equals(issue.token)) {
            send(exchange, 401, "{\"error\":\"invalid_token\"}");
        } else {
            return true;
        }
        return false;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
