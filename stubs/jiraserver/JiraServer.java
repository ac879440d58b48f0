/*
 * JiraServer: a stand-in for the issue tracker's REST API (Jira v2), for running the issue report in tests.
 *
 * A small HTTP server on 127.0.0.1 (a free port chosen at start) that keeps users, issues and their
 * attachments in memory and answers what flipboard.jira.JiraApi calls: the user search (by display name),
 * creating an issue (its project, type, reporter and summary are checked, as Jira does), uploading
 * attachments to an issue (multipart, one file per part), reading an issue with its attachments, and
 * downloading an attachment's content.
 *
 * The app reaches it through the global preference "pref_key_jira_base_url_override" set to the URL that
 * start() returns.
 *
 * Plain Java 17: the JDK's com.sun.net.httpserver and Gson.
 */
package jiraserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.Locale;
import java.util.Map;

public class JiraServer {
    private final Gson gson = new Gson();
    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> issues = new LinkedHashMap<>();
    private final Map<String, List<Attachment>> attachments = new LinkedHashMap<>();
    private int nextIssue = 1;
    private int nextAttachment = 10000;
    private HttpServer server;
    private String baseUrl;

    /** One uploaded file. */
    public static final class Attachment {
        public final String id;
        public final String filename;
        public final byte[] content;

        Attachment(String id, String filename, byte[] content) {
            this.id = id;
            this.filename = filename;
            this.content = content;
        }
    }

    /** Adds a user that the search finds by [displayName]. */
    public synchronized void addUser(String accountId, String displayName) {
        users.put(accountId, displayName);
    }

    /** Starts the server and returns its base URL, ending in "/". */
    public String start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The issue filed under [key], as it was posted with its key added, or null. */
    public synchronized JsonObject issue(String key) {
        return issues.get(key);
    }

    /** The files attached to issue [key]. */
    public synchronized List<Attachment> attachments(String key) {
        return new ArrayList<>(attachments.getOrDefault(key, List.of()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (method.equals("GET") && path.equals("/rest/api/2/user/search")) {
                    searchUsers(exchange);
                } else if (method.equals("POST") && path.equals("/rest/api/2/issue")) {
                    createIssue(exchange, body);
                } else if (method.equals("POST") && path.startsWith("/rest/api/2/issue/") && path.endsWith("/attachments")) {
                    String key = path.substring("/rest/api/2/issue/".length(), path.length() - "/attachments".length());
                    upload(exchange, key, body);
                } else if (method.equals("GET") && path.startsWith("/rest/api/2/issue/")) {
                    getIssue(exchange, path.substring("/rest/api/2/issue/".length()));
                } else if (method.equals("GET") && path.startsWith("/secure/attachment/")) {
                    download(exchange, path.substring("/secure/attachment/".length()).split("/")[0]);
                } else {
                    error(exchange, 404, "Not found: " + method + " " + path);
                }
            }
        } catch (RuntimeException e) {
            error(exchange, 500, String.valueOf(e));
        }
    }

    private void searchUsers(HttpExchange exchange) throws IOException {
        String query = queryParameter(exchange, "query").toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (Map.Entry<String, String> user : users.entrySet()) {
            if (!query.isEmpty() && user.getValue().toLowerCase(Locale.ROOT).contains(query)) {
                JsonObject json = new JsonObject();
                json.addProperty("accountId", user.getKey());
                json.addProperty("displayName", user.getValue());
                json.add("avatarUrls", new JsonObject());
                found.add(json);
            }
        }
        send(exchange, 200, found);
    }

    private void createIssue(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject issue = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject fields = issue.getAsJsonObject("fields");
        Map<String, String> errors = new LinkedHashMap<>();
        if (fields == null) {
            error(exchange, 400, "fields are required");
            return;
        }
        // Only the presence of an id is checked; Jira also rejects a project or issue type that
        // does not exist.
        if (idOf(fields, "project") == null) errors.put("project", "project is required");
        if (idOf(fields, "issuetype") == null) errors.put("issuetype", "issue type is required");
        String reporter = idOf(fields, "reporter");
        if (reporter == null || !users.containsKey(reporter)) errors.put("reporter", "The reporter specified is not a user.");
        if (!fields.has("summary") || fields.get("summary").getAsString().isBlank()) errors.put("summary", "You must specify a summary of the issue.");
        if (!errors.isEmpty()) {
            JsonObject answer = new JsonObject();
            answer.add("errorMessages", new JsonArray());
            answer.add("errors", gson.toJsonTree(errors));
            send(exchange, 400, answer);
            return;
        }
        // Every key is FL- plus a counter whatever the project, and the id is that same counter;
        // Jira takes the key prefix from the project and numbers ids separately.
        String key = "FL-" + nextIssue++;
        issue.addProperty("key", key);
        issues.put(key, issue);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", String.valueOf(nextIssue - 1));
        answer.addProperty("key", key);
        answer.addProperty("self", baseUrl + "rest/api/2/issue/" + key);
        send(exchange, 201, answer);
    }

    private void upload(HttpExchange exchange, String key, byte[] body) throws IOException {
        if (!issues.containsKey(key)) {
            error(exchange, 404, "Issue does not exist: " + key);
            return;
        }
        if (!"no-check".equals(exchange.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
            error(exchange, 403, "XSRF check failed");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType == null ? null : contentType.replaceFirst(".*boundary=", "");
        if (boundary == null || !contentType.startsWith("multipart/")) {
            error(exchange, 415, "multipart/form-data expected");
            return;
        }
        // bytes as ISO-8859-1 text keep every byte as one char
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JsonArray added = new JsonArray();
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Attachment attachment = new Attachment(String.valueOf(nextAttachment++), name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            attachments.computeIfAbsent(key, k -> new ArrayList<>()).add(attachment);
            added.add(attachmentJson(attachment));
        }
        send(exchange, 200, added);
    }

    private void getIssue(HttpExchange exchange, String key) throws IOException {
        JsonObject issue = issues.get(key);
        if (issue == null) {
            error(exchange, 404, "Issue does not exist: " + key);
            return;
        }
        // Returns the posted JSON with key and attachments added, whereas Jira returns its own
        // representation of each field.
        JsonObject answer = issue.deepCopy();
        JsonArray list = new JsonArray();
        for (Attachment attachment : attachments.getOrDefault(key, List.of())) list.add(attachmentJson(attachment));
        answer.getAsJsonObject("fields").add("attachment", list);
        send(exchange, 200, answer);
    }

    private void download(HttpExchange exchange, String id) throws IOException {
        for (List<Attachment> list : attachments.values()) {
            for (Attachment attachment : list) {
                if (attachment.id.equals(id)) {
                    exchange.sendResponseHeaders(200, attachment.content.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(attachment.content);
                    }
                    return;
                }
            }
        }
        error(exchange, 404, "Attachment does not exist: " + id);
    }

    /**
     * Carries only id, filename, size and content; Jira's attachment JSON also has the author,
     * creation time and MIME type.
     */
    private JsonObject attachmentJson(Attachment attachment) {
        JsonObject json = new JsonObject();
        json.addProperty("id", attachment.id);
        json.addProperty("filename", attachment.filename);
        json.addProperty("size", attachment.content.length);
        json.addProperty("content", baseUrl + "secure/attachment/" + attachment.id + "/" + attachment.filename);
        return json;
    }

    /**
     * Only an "id" member is read, so a project given by "key" or an issue type by "name", which
     * Jira accepts, counts as missing here.
     */
    private static String idOf(JsonObject fields, String name) {
        JsonElement field = fields.get(name);
        if (field == null || !field.isJsonObject() || !field.getAsJsonObject().has("id")) return null;
        return field.getAsJsonObject().get("id").getAsString();
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject answer = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        answer.add("errorMessages", messages);
        answer.add("errors", new JsonObject());
        send(exchange, status, answer);
    }

    private void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
