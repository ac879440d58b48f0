/*
 * FlapServer: a stand-in for Flipboard's API server ("Flap"), for running the app in tests.
 *
 * A small HTTP server on 127.0.0.1 (a free port chosen at start) that keeps users, sections with their
 * items, boards and magazines in memory, seeded from seed.json next to this file, and answers the
 * endpoints of ContentApi / FlapService that the start and the home screen call: the carousel favorites
 * (the home sections) and their changes, the user state (the followed sections), a section's feed,
 * boards, topic customization, magazines, section search, the static files, and the accounts: sign in with a
 * username or email and password (users/xauthLogin), create an account (flipboard/connect); the users a user
 * blocked (social/blocks, block, unblock); the profile: name, bio, privacy and username (updateAccountProfile,
 * checkUsername: 3 to 15 of letters, digits and _, one account each) and the avatar (uploadImage keeps the
 * image and serves it back under /v1/avatars/) and a shared image (under the name that social/reserveURL
 * gave it, social/imageURL keeps it and serves it back under /v1/uploads/); the password (changePassword) and the email (updateAccount),
 * each against the current password. Requests change the data:
 * adding a favorite puts the section in the user's home and follows it, a feed returns the items of that
 * section, and an unknown section is answered with the error object (success false) that the app checks.
 * Every answer carries the X-Flipboard-Server header that the app requires.
 *
 * The app reaches it through FlapBaseUrlManager's override: the global preference
 * "pref_key_flap_base_url_override" set to the URL that start() returns.
 *
 * Plain Java 17: the JDK's com.sun.net.httpserver and Gson.
 */
package flapserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import java.util.zip.InflaterInputStream;

public class FlapServer {
    /** Error codes of the answers with success false. */
    public static final int ERROR_NOT_FOUND = 1101;
    public static final int ERROR_BAD_REQUEST = 1102;
    public static final int ERROR_FAVORITES_FULL = 1120;
    public static final int ERROR_LOGIN = 1104;
    public static final int ERROR_ACCOUNT_EXISTS = 1105;
    /** A comment that reads as toxic: posted only when the user insists (force). */
    public static final int ERROR_TOXIC_COMMENT = 1108;
    /** The user has to confirm the account's email before commenting. */
    public static final int ERROR_EMAIL_NOT_CONFIRMED = 1109;

    private static final String BOARD_PREFIX = "auth/flipboard/board%2F";

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final JsonObject seed;
    private final Map<String, JsonObject> sections = new LinkedHashMap<>();
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    /** The comments on each item, by the item's social id, oldest first. */
    private final Map<String, JsonArray> comments = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> boards = new LinkedHashMap<>();
    private final Map<String, JsonElement> staticFiles = new LinkedHashMap<>();
    private final List<String> defaultFavorites = new ArrayList<>();
    private final List<String> recommendedTopics = new ArrayList<>();
    private final int maxFavorites;
    private int nextId = 1;
    private HttpServer server;

    /** The state of one user. */
    static final class User {
        final String userid;
        String username;
        String name;
        String email;
        String password;
        boolean emailConfirmed = true;
        String bio;
        String avatarUrl;
        boolean privateProfile;
        final List<String> favorites = new ArrayList<>();
        final List<String> optOuts = new ArrayList<>();
        final List<String> following = new ArrayList<>();
        final List<JsonObject> magazines = new ArrayList<>();
        final List<JsonObject> flags = new ArrayList<>();
        final List<String> lessLikeThis = new ArrayList<>();
        final List<JsonObject> blocked = new ArrayList<>();
        int favoritesVersion = 1;
        int stateRevision = 1;
        JsonObject stateData = new JsonObject();

        User(String userid) {
            this.userid = userid;
        }
    }

    /** A server seeded from seed.json: the one next to this class on the classpath, else stubs/flapserver/seed.json. */
    public FlapServer() throws IOException {
        this(readSeed());
    }

    public FlapServer(Path seedFile) throws IOException {
        this(JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject());
    }

    public FlapServer(JsonObject seed) {
        this.seed = seed;
        maxFavorites = seed.has("maxFavorites") ? seed.get("maxFavorites").getAsInt() : 25;
        for (JsonElement e : array(seed, "items")) {
            items.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : array(seed, "sections")) {
            JsonObject section = e.getAsJsonObject();
            sections.put(section.get("remoteid").getAsString(), section);
        }
        for (JsonElement e : array(seed, "defaultFavorites")) defaultFavorites.add(e.getAsString());
        for (JsonElement e : array(seed, "recommendedTopics")) recommendedTopics.add(e.getAsString());
        for (JsonElement e : array(seed, "users")) {
            JsonObject u = e.getAsJsonObject();
            User user = new User(u.get("userid").getAsString());
            user.username = string(u, "username");
            user.name = string(u, "name");
            user.email = string(u, "email");
            user.password = string(u, "password");
            if (u.has("emailConfirmed")) user.emailConfirmed = u.get("emailConfirmed").getAsBoolean();
            for (JsonElement b : array(u, "blocked")) user.blocked.add(b.getAsJsonObject());
            if (u.has("state")) user.stateData = u.getAsJsonObject("state").deepCopy();
            for (JsonElement f : array(u, "favorites")) user.favorites.add(f.getAsString());
            for (JsonElement f : array(u, "following")) user.following.add(f.getAsString());
            for (JsonElement m : array(u, "magazines")) user.magazines.add(m.getAsJsonObject().deepCopy());
            users.put(user.userid, user);
        }
        if (seed.has("comments")) {
            for (Map.Entry<String, JsonElement> posted : seed.getAsJsonObject("comments").entrySet()) {
                comments.put(posted.getKey(), posted.getValue().getAsJsonArray().deepCopy());
            }
        }
        if (seed.has("static")) {
            for (Map.Entry<String, JsonElement> file : seed.getAsJsonObject("static").entrySet()) {
                staticFiles.put(file.getKey(), file.getValue());
            }
        }
    }

    private static JsonObject readSeed() throws IOException {
        InputStream in = FlapServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            return JsonParser.parseString(Files.readString(Path.of("stubs", "flapserver", "seed.json"))).getAsJsonObject();
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Starts the server on a free loopback port and returns its base URL (without a trailing slash). */
    public synchronized String start() throws IOException {
        return start(0);
    }

    /** Starts the server on the given loopback port (again after a stop, as a server that was down comes back). */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ---- HTTP ----

    /** One request: its path after the version, the user, and the query and form parameters together. */
    static final class Call {
        final String method;
        final String endpoint;
        final String uid;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        /** The body of an upload (an image), which is not parameters. */
        byte[] upload = new byte[0];

        Call(String method, String endpoint, String uid) {
            this.method = method;
            this.endpoint = endpoint;
            this.uid = uid;
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = new ArrayList<>();
            for (String value : params.getOrDefault(name, List.of())) {
                for (String part : value.split(",")) {
                    if (!part.isEmpty()) values.add(part);
                }
            }
            return values;
        }

        int intParam(String name, int fallback) {
            String value = param(name);
            return value == null ? fallback : Integer.parseInt(value);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String[] parts = path.replaceFirst("^/+", "").split("/");
            String endpoint;
            String uid = "0";
            if (parts.length >= 3 && parts[0].equals("v1") && !parts[1].equals("static")) {
                endpoint = parts[1] + "/" + parts[2];
                if (parts.length >= 4) uid = decode(parts[3]);
            } else {
                endpoint = String.join("/", parts);
            }
            Call call = new Call(exchange.getRequestMethod(), endpoint, uid);
            parseParams(exchange.getRequestURI().getRawQuery(), call.params);
            byte[] body = readBody(exchange);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("image/")) call.upload = body;
            else if (body.length > 0) parseParams(new String(body, StandardCharsets.UTF_8), call.params);
            if (!call.uid.matches("\\d+")) {
                call = copyWithUid(call, call.param("userid") != null && call.param("userid").matches("\\d+") ? call.param("userid") : "0");
            }
            Object answer;
            synchronized (this) {
                answer = dispatch(call);
            }
            if (answer == null) {
                send(exchange, 404, error(ERROR_NOT_FOUND, "No such endpoint: " + path).toString());
            } else if (answer instanceof byte[]) {
                sendBytes(exchange, (byte[]) answer);
            } else if (answer instanceof String) {
                send(exchange, 200, ((String) answer).replace("{server}", baseUrl()));
            } else {
                send(exchange, 200, gson.toJson((JsonElement) answer).replace("{server}", baseUrl()));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, error(ERROR_BAD_REQUEST, String.valueOf(e)).toString());
        }
    }

    private static Call copyWithUid(Call call, String uid) {
        Call copy = new Call(call.method, call.endpoint, uid);
        copy.params.putAll(call.params);
        copy.upload = call.upload;
        return copy;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (raw.length > 0 && "deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InflaterInputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(raw))) {
                return in.readAllBytes();
            } catch (IOException notDeflated) {
                return raw;
            }
        }
        return raw;
    }

    private static void parseParams(String query, Map<String, List<String>> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void sendBytes(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
        exchange.getResponseHeaders().add("X-Flipboard-Server", "flapserver");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().add("X-Flipboard-Server", "flapserver");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] image(String name) {
        if (!name.matches("[\\w-]+\\.(png|wav)")) return null;
        try (InputStream in = FlapServer.class.getResourceAsStream("images/" + name)) {
            if (in != null) return in.readAllBytes();
            Path file = Path.of("stubs", "flapserver", "images", name);
            return Files.exists(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private Object dispatch(Call call) {
        User user = user(call.uid);
        switch (call.endpoint) {
            case "userstate/getCarouselFavorites": return favorites(user);
            case "userstate/addCarouselFavorites": return addFavorites(user, call);
            case "userstate/removeCarouselFavorites": return removeFavorites(user, call);
            case "userstate/moveCarouselFavorite": return moveFavorite(user, call);
            case "userstate/optoutCarouselFavorite": return optOut(user, call);
            case "users/updateFeed": return feed(call);
            case "social/getState": return userState(user);
            case "social/putState": return putUserState(user, call);
            case "social/flagAd": return flagAd(call);
            case "social/sectionSearch": return search(call);
            case "social/commentary":
            case "social/activity": return commentary(call);
            case "social/like": return like(user, call, true);
            case "social/unlike": return like(user, call, false);
            case "social/reply": return reply(user, call);
            case "users/edu": return userComms(call);
            case "flipboard/userInfo": return userInfo(user);
            case "users/xauthLogin": return xauthLogin(call);
            case "flipboard/connect": return connect(call);
            case "flipboard/updateAccountProfile": return updateAccountProfile(user, call);
            case "flipboard/checkUsername": return checkUsername(user, call);
            case "flipboard/uploadImage": return uploadImage(user, call);
            case "flipboard/changePassword": return changePassword(user, call);
            case "flipboard/updateAccount": return updateAccount(user, call);
            case "social/blocks": return blocks(user);
            case "social/block": return block(user, call);
            case "social/unblock": return unblock(user, call);
            case "flipboard/boards": return boards(user, call);
            case "flipboard/createBoard": return createBoard(user, call);
            case "flipboard/updateBoard": return updateBoard(call);
            case "flipboard/deleteBoards": return deleteBoards(user, call);
            case "flipboard/customizeBoard": return customizeBoard(call);
            case "flipboard/recommendBoards": return recommendedBoards();
            case "flipboard/sectionContentGuide": return contentGuide(call);
            case "social/flagItem": return flagItem(user, call);
            case "flipboard/negativePreferences": return negativePreference(user, call);
            case "social/lessLikeThis": return negativePreference(user, call);
            case "curator/magazines": return magazines(call);
            case "curator/createMagazine": return createMagazine(user, call);
            case "curator/magazineContributors": return contributors(call);
            case "curator/removeContributor": return removeContributor(user, call);
            case "curator/editMagazine": return editMagazine(user, call);
            case "curator/destroyMagazine": return destroyMagazine(user, call);
            case "curator/moveMagazineAfterMagazine": return moveMagazine(user, call);
            case "social/compose": return compose(user, call);
            case "social/shortenSection": return shortenSection(call);
            case "curator/acceptContributorInvite": return acceptInvite(user, call);
            case "social/followers": return followers(call);
            case "packages/listPackages": return listPackages(user);
            case "v2/usage": return usage(call);
            case "social/lengthenURL": return lengthenUrl(call);
            case "social/getMyThanksLists": return myLists(call);
            case "social/reserveURL": return reserveUrl(user);
            case "social/imageURL": return imageUrl(user, call);
            default:
                if (call.endpoint.startsWith("v1/static/")) return staticFile(call.endpoint.substring("v1/static/".length()), call.param("locale"));
                if (call.endpoint.startsWith("avatars/")) return images.get(call.endpoint.substring("avatars/".length()));
                if (call.endpoint.startsWith("uploads/")) return images.get(call.endpoint.substring("uploads/".length()));
                if (call.endpoint.startsWith("images/")) return image(call.endpoint.substring("images/".length()));
                return null;
        }
    }

    // ---- ad reports ----

    private final List<Map<String, String>> adReports = new ArrayList<>();

    /** A reader's report of an ad: kept with the ad's query id, the section and the reason; no upload is asked for. */
    private JsonObject flagAd(Call call) {
        if (call.param("queryId") == null || call.param("type") == null) return error(ERROR_BAD_REQUEST, "queryId and type are required");
        Map<String, String> report = new LinkedHashMap<>();
        report.put("queryId", call.param("queryId"));
        report.put("section", call.param("section"));
        report.put("type", call.param("type"));
        adReports.add(report);
        return ok();
    }

    /** The ad reports received, in order. */
    public synchronized List<Map<String, String>> adReports() {
        return new ArrayList<>(adReports);
    }

    // ---- users, favorites and user state ----

    private User user(String uid) {
        return users.computeIfAbsent(uid, id -> {
            User user = new User(id);
            user.favorites.addAll(defaultFavorites);
            for (String remoteid : defaultFavorites) {
                if (!remoteid.equals("auth/flipboard/coverstories")) user.following.add(remoteid);
            }
            return user;
        });
    }

    private JsonObject favorites(User user) {
        JsonObject answer = ok();
        answer.addProperty("version", user.favoritesVersion);
        JsonArray favorites = new JsonArray();
        for (String remoteid : user.favorites) favorites.add(toc(remoteid));
        JsonArray optOuts = new JsonArray();
        for (String remoteid : user.optOuts) optOuts.add(toc(remoteid));
        answer.add("favorites", favorites);
        answer.add("optOuts", optOuts);
        return answer;
    }

    private JsonObject addFavorites(User user, Call call) {
        List<String> toAdd = new ArrayList<>(call.params("sections"));
        String sectionId = call.param("sectionId");
        if (sectionId != null) {
            if (!sections.containsKey(sectionId) && call.param("title") != null) {
                JsonObject section = new JsonObject();
                section.addProperty("remoteid", sectionId);
                section.addProperty("title", call.param("title"));
                section.addProperty("service", "flipboard");
                section.addProperty("imageURL", call.param("imageURL"));
                section.add("items", new JsonArray());
                sections.put(sectionId, section);
            }
            toAdd.add(sectionId);
        }
        for (String remoteid : toAdd) {
            if (!sections.containsKey(remoteid)) return error(ERROR_NOT_FOUND, "Section not found: " + remoteid);
        }
        for (String remoteid : toAdd) {
            if (user.favorites.contains(remoteid)) continue;
            if (user.favorites.size() >= maxFavorites) return error(ERROR_FAVORITES_FULL, "The home has no room for more sections");
            user.favorites.add(remoteid);
            user.optOuts.remove(remoteid);
            follow(user, remoteid);
        }
        user.favoritesVersion++;
        return favorites(user);
    }

    private JsonObject removeFavorites(User user, Call call) {
        user.favorites.removeAll(call.params("sections"));
        user.favoritesVersion++;
        JsonObject answer = ok();
        answer.addProperty("version", user.favoritesVersion);
        return answer;
    }

    private JsonObject moveFavorite(User user, Call call) {
        int from = call.intParam("fromIndex", -1);
        int to = call.intParam("toIndex", -1);
        if (from < 0 || to < 0 || from >= user.favorites.size() || to >= user.favorites.size()) {
            return error(ERROR_BAD_REQUEST, "Index out of range: " + from + " -> " + to);
        }
        user.favorites.add(to, user.favorites.remove(from));
        user.favoritesVersion++;
        return ok();
    }

    private JsonObject optOut(User user, Call call) {
        for (String remoteid : call.params("removeSections")) {
            if (user.favorites.remove(remoteid) && !user.optOuts.contains(remoteid)) user.optOuts.add(remoteid);
        }
        for (String remoteid : call.params("addSections")) {
            if (user.optOuts.remove(remoteid) && !user.favorites.contains(remoteid)) user.favorites.add(remoteid);
        }
        user.favoritesVersion++;
        return favorites(user);
    }

    private void follow(User user, String remoteid) {
        if (!remoteid.equals("auth/flipboard/coverstories") && !user.following.contains(remoteid)) {
            user.following.add(remoteid);
        }
    }

    /** The user state: its data holds the followed sections as tocSections. */
    private JsonObject userState(User user) {
        JsonObject data = user.stateData.deepCopy();
        JsonArray tocSections = new JsonArray();
        for (String remoteid : user.following) tocSections.add(toc(remoteid));
        data.add("tocSections", tocSections);
        JsonObject state = new JsonObject();
        state.addProperty("type", "user");
        state.addProperty("revision", String.valueOf(user.stateRevision));
        state.addProperty("dateModified", System.currentTimeMillis() / 1000);
        state.add("data", data);
        JsonObject answer = ok();
        answer.addProperty("type", "user");
        answer.addProperty("userid", Long.parseLong(user.userid));
        answer.addProperty("revision", String.valueOf(user.stateRevision));
        answer.add("state", state);
        return answer;
    }

    /** Saves the user state that the app sends: the followed sections are the tocSections of its data. */
    private JsonObject putUserState(User user, Call call) {
        String revision = call.param("revision");
        if (revision != null && Integer.parseInt(revision) != user.stateRevision) {
            return error(ERROR_BAD_REQUEST, "Revision " + revision + " is not the current one, " + user.stateRevision);
        }
        String data = call.param("data");
        if (data == null) return error(ERROR_BAD_REQUEST, "No data");
        JsonObject newData = JsonParser.parseString(data).getAsJsonObject();
        if (newData.has("tocSections")) {
            user.following.clear();
            for (JsonElement toc : newData.getAsJsonArray("tocSections")) {
                JsonObject section = toc.getAsJsonObject();
                String remoteid = section.get("remoteid").getAsString();
                sections.putIfAbsent(remoteid, section.deepCopy());
                user.following.add(remoteid);
            }
            newData.remove("tocSections");
        }
        user.stateData = newData;
        user.stateRevision++;
        return userState(user);
    }

    private JsonObject userInfo(User user) {
        JsonObject answer = ok();
        answer.addProperty("userid", user.userid);
        answer.addProperty("name", user.name);
        JsonArray magazines = new JsonArray();
        for (JsonObject magazine : user.magazines) magazines.add(magazine);
        answer.add("magazines", magazines);
        answer.add("myServices", new JsonArray());
        answer.add("experiments", new JsonObject());
        return answer;
    }

    // ---- a profile's followers and storyboards ----

    private static final String PROFILE_PREFIX = "flipboard/user%2F";
    /** The activity id of a user's posts, flipboard-_posts_:m:<uid>-0: its activity carries the profile's metrics. */
    private static final String POSTS_PREFIX = "flipboard-_posts_:m:";

    /** The users who follow the user of uid: those whose followed sections hold that user's profile. */
    private List<User> followersOf(String uid) {
        List<User> followers = new ArrayList<>();
        for (User user : users.values()) {
            if (user.following.contains(PROFILE_PREFIX + uid)) followers.add(user);
        }
        return followers;
    }

    /** The storyboards of the user of uid: the sections that seed.json lists under the user's "storyboards". */
    private List<String> storyboards(String uid) {
        for (JsonElement e : array(seed, "users")) {
            if (uid.equals(string(e.getAsJsonObject(), "userid"))) return strings(array(e.getAsJsonObject(), "storyboards"));
        }
        return new ArrayList<>();
    }

    /** A profile's counts: its followers and its storyboards. */
    private JsonArray profileMetrics(String uid) {
        JsonArray metrics = new JsonArray();
        metrics.add(metric("follower", followersOf(uid).size()));
        metrics.add(metric("packageCount", storyboards(uid).size()));
        return metrics;
    }

    private static JsonObject metric(String type, int count) {
        JsonObject metric = new JsonObject();
        metric.addProperty("type", type);
        metric.addProperty("value", String.valueOf(count));
        metric.addProperty("raw", count);
        return metric;
    }

    /** The followers of the user serviceUserid, each a link to the follower's profile, in one page. */
    private JsonObject followers(Call call) {
        JsonArray items = new JsonArray();
        for (User follower : followersOf(String.valueOf(call.param("serviceUserid")))) {
            JsonObject link = new JsonObject();
            link.addProperty("type", "user");
            link.addProperty("remoteid", PROFILE_PREFIX + follower.userid);
            link.addProperty("feedType", "profile");
            link.addProperty("service", "flipboard");
            link.addProperty("title", follower.name);
            link.addProperty("username", follower.username);
            link.addProperty("userID", follower.userid);
            items.add(link);
        }
        JsonObject answer = ok();
        answer.add("items", items);
        return answer;
    }

    /** The user's storyboards, each with its section's remoteid, title, image and description. */
    private JsonObject listPackages(User user) {
        JsonArray packages = new JsonArray();
        for (String remoteid : storyboards(user.userid)) {
            JsonObject section = sections.get(remoteid);
            JsonObject customizations = new JsonObject();
            customizations.addProperty("title", string(section, "title"));
            customizations.addProperty("image", string(section, "imageURL"));
            JsonObject details = new JsonObject();
            details.add("customizations", customizations);
            JsonObject storyboard = new JsonObject();
            storyboard.addProperty("remoteid", remoteid);
            storyboard.add("details", details);
            storyboard.addProperty("description", string(section, "description"));
            packages.add(storyboard);
        }
        JsonObject answer = ok();
        answer.add("packages", packages);
        return answer;
    }

    // ---- accounts ----

    /** The answer to a login: the user's info with the flipboard account among its services. */
    private JsonObject accountInfo(User user) {
        JsonObject answer = userInfo(user);
        JsonObject service = new JsonObject();
        service.addProperty("service", "flipboard");
        service.addProperty("serviceID", user.userid);
        service.addProperty("name", user.name);
        service.addProperty("screenname", user.username);
        service.addProperty("email", user.email);
        service.addProperty("profileImageUrl", user.avatarUrl);
        JsonObject profileSection = new JsonObject();
        profileSection.addProperty("remoteid", "flipboard/user%2F" + user.userid);
        profileSection.addProperty("description", user.bio);
        service.add("profileSection", profileSection);
        answer.addProperty("privateProfile", user.privateProfile);
        JsonArray services = new JsonArray();
        services.add(service);
        answer.add("myServices", services);
        return answer;
    }

    private User findAccount(String usernameOrEmail) {
        for (User user : users.values()) {
            if (usernameOrEmail != null && (usernameOrEmail.equalsIgnoreCase(user.username) || usernameOrEmail.equalsIgnoreCase(user.email))) {
                return user;
            }
        }
        return null;
    }

    /** Signs in with a username or an email and the password. */
    private JsonObject xauthLogin(Call call) {
        User user = findAccount(call.param("username"));
        if (user == null || user.password == null || !user.password.equals(call.param("password"))) {
            return error(ERROR_LOGIN, "Wrong username or password");
        }
        return accountInfo(user);
    }

    /** Creates an account from an email, a name and a password; an email may have one account. */
    private JsonObject connect(Call call) {
        String email = call.param("email");
        String password = call.param("password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            return error(ERROR_BAD_REQUEST, "An account needs an email and a password");
        }
        if (findAccount(email) != null) return error(ERROR_ACCOUNT_EXISTS, "There is already an account with this email");
        String uid;
        do uid = String.valueOf(2000 + nextId++); while (users.containsKey(uid));
        User user = user(uid);
        user.email = email;
        user.password = password;
        user.emailConfirmed = false;
        user.name = call.param("realName");
        return accountInfo(user);
    }

    // ---- profile ----

    private static final java.util.regex.Pattern USERNAME = java.util.regex.Pattern.compile("[a-zA-Z0-9_]{3,15}");
    private final Map<String, byte[]> images = new LinkedHashMap<>();

    /** Whether no other account has this username (in any case). */
    private boolean usernameFree(User user, String username) {
        User owner = findAccount(username);
        return owner == null || owner == user;
    }

    private JsonObject checkUsername(User user, Call call) {
        String username = call.param("username");
        if (username == null) return error(ERROR_BAD_REQUEST, "No username");
        JsonObject answer = ok();
        answer.addProperty("username", username);
        answer.addProperty("available", USERNAME.matcher(username).matches() && usernameFree(user, username));
        return answer;
    }

    /** Changes the given parts of the profile (name, avatar, bio, username, privacy); a taken or malformed username is refused. */
    private JsonObject updateAccountProfile(User user, Call call) {
        String username = call.param("username");
        if (username != null && !username.equals(user.username)) {
            if (!USERNAME.matcher(username).matches()) return error(ERROR_BAD_REQUEST, "Invalid username: " + username);
            if (!usernameFree(user, username)) return error(ERROR_ACCOUNT_EXISTS, "The username is taken: " + username);
            user.username = username;
        }
        if (call.param("realName") != null) user.name = call.param("realName");
        if (call.param("image") != null) user.avatarUrl = call.param("image").isEmpty() ? null : call.param("image");
        if (call.param("description") != null) user.bio = call.param("description");
        if (call.param("privateProfile") != null) user.privateProfile = Boolean.parseBoolean(call.param("privateProfile"));
        return accountInfo(user);
    }

    /** Changes the password when the current one is given right. */
    private JsonObject changePassword(User user, Call call) {
        if (user.password == null || !user.password.equals(call.param("password"))) return error(ERROR_LOGIN, "Wrong password");
        String newPassword = call.param("newPassword");
        if (newPassword == null || newPassword.length() < 6) return error(ERROR_BAD_REQUEST, "The new password is too short");
        user.password = newPassword;
        return ok();
    }

    /** Changes the email when the password is given right; an email may have one account. */
    private JsonObject updateAccount(User user, Call call) {
        if (user.password == null || !user.password.equals(call.param("password"))) return error(ERROR_LOGIN, "Wrong password");
        String email = call.param("email");
        if (email == null || !email.contains("@")) return error(ERROR_BAD_REQUEST, "Invalid email: " + email);
        User owner = findAccount(email);
        if (owner != null && owner != user) return error(ERROR_ACCOUNT_EXISTS, "There is already an account with this email");
        user.email = email;
        return accountInfo(user);
    }

    /** Keeps an uploaded image and answers with the URL it is served at. */
    private JsonObject uploadImage(User user, Call call) {
        if (call.upload.length == 0) return error(ERROR_BAD_REQUEST, "No image");
        String name = user.userid + "-" + (images.size() + 1) + ".jpg";
        images.put(name, call.upload);
        JsonObject answer = ok();
        answer.addProperty("result", baseUrl() + "/v1/avatars/" + name);
        return answer;
    }

    /** The names reserved for shared images (social/reserveURL), each with the user it was reserved for. */
    private final Map<String, String> reservedImages = new LinkedHashMap<>();

    private JsonObject reserveUrl(User user) {
        String name = user.userid + "-share-" + (reservedImages.size() + 1) + ".jpg";
        reservedImages.put(name, user.userid);
        JsonObject answer = ok();
        answer.addProperty("result", name);
        return answer;
    }

    /** A shared image under the name reserved for it: kept, and served back under /v1/uploads/ (the answer's URL). */
    private JsonObject imageUrl(User user, Call call) {
        String name = call.param("reserved");
        if (name == null || !user.userid.equals(reservedImages.get(name))) return error(ERROR_BAD_REQUEST, "Not reserved: " + name);
        if (call.upload.length == 0) return error(ERROR_BAD_REQUEST, "No image");
        images.put(name, call.upload);
        JsonObject answer = ok();
        answer.addProperty("result", baseUrl() + "/v1/uploads/" + name);
        return answer;
    }

    /** The user's profile as the server holds it: name, username, bio, avatar, privacy, email and password. */
    public synchronized Map<String, Object> profile(String userid) {
        User user = users.get(userid);
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("name", user.name);
        profile.put("username", user.username);
        profile.put("bio", user.bio);
        profile.put("avatarUrl", user.avatarUrl);
        profile.put("privateProfile", user.privateProfile);
        profile.put("email", user.email);
        profile.put("password", user.password);
        return profile;
    }

    /** The users that the user blocked, as links to their profiles. */
    private JsonObject blocks(User user) {
        JsonArray items = new JsonArray();
        for (JsonObject link : user.blocked) items.add(link);
        JsonObject answer = ok();
        answer.add("items", items);
        return answer;
    }

    private JsonObject block(User user, Call call) {
        for (String id : call.params("serviceUserid")) {
            User other = users.get(id);
            if (other == null) return error(ERROR_NOT_FOUND, "User not found: " + id);
            unblockOne(user, id);
            JsonObject link = new JsonObject();
            link.addProperty("userID", id);
            link.addProperty("title", other.name);
            link.addProperty("username", other.username);
            link.addProperty("service", "flipboard");
            link.addProperty("feedType", "profile");
            user.blocked.add(link);
        }
        return ok();
    }

    private JsonObject unblock(User user, Call call) {
        for (String id : call.params("serviceUserid")) unblockOne(user, id);
        return ok();
    }

    private static void unblockOne(User user, String id) {
        user.blocked.removeIf(link -> id.equals(string(link, "userID")));
    }

    // ---- sections and feeds ----

    /** The TOC entry of a section: its descriptor without the items. */
    private JsonObject toc(String remoteid) {
        JsonObject section = sections.get(remoteid);
        JsonObject toc = new JsonObject();
        toc.addProperty("remoteid", remoteid);
        if (section == null) return toc;
        for (Map.Entry<String, JsonElement> field : section.entrySet()) {
            if (!field.getKey().equals("items") && !field.getKey().equals("subtopics")) toc.add(field.getKey(), field.getValue());
        }
        if (!toc.has("sectionTitle") && toc.has("title")) toc.add("sectionTitle", toc.get("title"));
        return toc;
    }

    private JsonObject topicInfo(String remoteid) {
        JsonObject section = sections.get(remoteid);
        JsonObject topic = new JsonObject();
        topic.addProperty("remoteid", remoteid);
        topic.addProperty("feedType", section == null ? "topic" : string(section, "feedType"));
        topic.addProperty("title", section == null ? remoteid : string(section, "title"));
        topic.addProperty("service", "flipboard");
        return topic;
    }

    /** The items of a section; a board's are those of its topics and magazines, less its exclusions. */
    private List<JsonObject> sectionItems(String remoteid) {
        List<JsonObject> result = new ArrayList<>();
        JsonObject board = remoteid.startsWith(BOARD_PREFIX) ? boards.get(remoteid.substring(BOARD_PREFIX.length())) : null;
        if (board != null) {
            List<String> excluded = strings(board.getAsJsonArray("exclusions"));
            for (String source : concat(strings(board.getAsJsonArray("sections")), strings(board.getAsJsonArray("magazines")))) {
                if (excluded.contains(source)) continue;
                for (JsonObject item : sectionItems(source)) {
                    if (!result.contains(item)) result.add(item);
                }
            }
            return result;
        }
        JsonObject section = sections.get(remoteid);
        for (JsonElement id : array(section, "items")) {
            JsonObject item = items.get(id.getAsString());
            if (item != null) result.add(item);
        }
        return result;
    }

    private boolean sectionExists(String remoteid) {
        return sections.containsKey(remoteid)
                || remoteid.startsWith(BOARD_PREFIX) && boards.containsKey(remoteid.substring(BOARD_PREFIX.length()));
    }

    /**
     * A section's feed: its metadata item (title, feed type), then its items one JSON object after the other (or, without
     * the metadata, as a FeedItemStream with nostream),
     * from the pageKey offset, at most limit of them; the last one carries the nextPageKey when more remain.
     * An unknown section is answered with the error object.
     */
    private Object feed(Call call) {
        List<String> remoteids = call.params("sections");
        if (remoteids.isEmpty()) return error(ERROR_BAD_REQUEST, "No section");
        int offset = call.param("pageKey") == null ? 0 : Integer.parseInt(call.param("pageKey"));
        int limit = call.intParam("limit", Integer.MAX_VALUE);
        List<JsonObject> out = new ArrayList<>();
        for (String remoteid : remoteids) {
            if (!sectionExists(remoteid)) {
                JsonObject error = error(ERROR_NOT_FOUND, "Section not found: " + remoteid);
                error.addProperty("type", "error");
                error.addProperty("sectionID", remoteid);
                if (call.param("nostream") != null) return error;
                return error.toString();
            }
            // the section's metadata heads its stream: the app takes the section's title and feed type from it
            JsonObject board = remoteid.startsWith(BOARD_PREFIX) ? boards.get(remoteid.substring(BOARD_PREFIX.length())) : null;
            JsonObject toc = board != null ? boardToc(board) : toc(remoteid);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("type", "metadata");
            metadata.addProperty("sectionID", remoteid);
            metadata.add("title", toc.get("title"));
            metadata.add("feedType", toc.get("feedType"));
            if (call.param("nostream") == null) out.add(metadata);
            List<JsonObject> all = sectionItems(remoteid);
            int end = (int) Math.min(all.size(), (long) offset + limit);
            for (int i = offset; i < end; i++) {
                JsonObject item = all.get(i).deepCopy();
                item.addProperty("sectionID", remoteid);
                if (i == end - 1 && end < all.size()) item.addProperty("nextPageKey", String.valueOf(end));
                out.add(item);
            }
        }
        if (call.param("nostream") != null) {
            JsonObject stream = ok();
            JsonArray list = new JsonArray();
            out.forEach(list::add);
            stream.add("stream", list);
            return stream;
        }
        StringBuilder text = new StringBuilder();
        for (JsonObject item : out) text.append(gson.toJson(item)).append('\n');
        return text.toString();
    }

    /** Sections whose title contains the query, grouped by feed type. */
    private Object search(Call call) {
        String query = call.param("q") == null ? "" : call.param("q").toLowerCase();
        Map<String, JsonArray> byCategory = new LinkedHashMap<>();
        for (JsonObject section : sections.values()) {
            String title = string(section, "title");
            if (title == null) continue;
            String category = section.has("feedType") ? string(section, "feedType") : "topic";
            // a story that matches is found with the section where it stands, and opens that section
            boolean storyFound = false;
            for (JsonElement id : array(section, "items")) {
                JsonObject item = items.get(id.getAsString());
                String itemTitle = item == null ? null : string(item, "title");
                if (itemTitle == null || !itemTitle.toLowerCase().contains(query)) continue;
                JsonObject story = new JsonObject();
                story.addProperty("remoteid", string(section, "remoteid"));
                story.addProperty("title", itemTitle);
                story.addProperty("description", title);
                story.addProperty("feedType", category);
                story.addProperty("service", "flipboard");
                story.addProperty("category", "story");
                if (item.has("image")) story.addProperty("imageURL", string(item.getAsJsonObject("image"), "mediumURL"));
                byCategory.computeIfAbsent("story", c -> new JsonArray()).add(story);
                storyFound = true;
            }
            if (!storyFound && !title.toLowerCase().contains(query)) continue;
            JsonObject result = new JsonObject();
            result.addProperty("remoteid", string(section, "remoteid"));
            result.addProperty("title", title);
            result.addProperty("feedType", category);
            result.addProperty("service", "flipboard");
            result.addProperty("imageURL", string(section, "imageURL"));
            result.addProperty("category", category);
            byCategory.computeIfAbsent(category, c -> new JsonArray()).add(result);
        }
        List<JsonObject> categories = new ArrayList<>();
        for (Map.Entry<String, JsonArray> entry : byCategory.entrySet()) {
            JsonObject category = new JsonObject();
            category.addProperty("category", entry.getKey());
            category.add("searchResultItems", entry.getValue());
            categories.add(category);
        }
        if (call.param("nostream") != null) {
            JsonObject answer = ok();
            JsonArray stream = new JsonArray();
            categories.forEach(stream::add);
            answer.add("stream", stream);
            return answer;
        }
        StringBuilder text = new StringBuilder();
        for (JsonObject category : categories) text.append(gson.toJson(category)).append('\n');
        return text.toString();
    }

    private JsonObject commentary(Call call) {
        JsonArray result = new JsonArray();
        for (String oid : call.params("oid")) {
            JsonObject item = new JsonObject();
            JsonArray posted = comments.getOrDefault(oid, new JsonArray());
            item.addProperty("id", oid);
            item.addProperty("commentCount", posted.size());
            item.addProperty("likeCount", likes.getOrDefault(oid, List.of()).size());
            item.addProperty("shareCount", 0);
            item.add("commentary", withLikes(oid, posted));
            if (oid.startsWith(POSTS_PREFIX)) item.add("profileMetrics", profileMetrics(oid.substring(POSTS_PREFIX.length(), oid.lastIndexOf('-'))));
            result.add(item);
        }
        JsonObject answer = ok();
        answer.add("items", result);
        return answer;
    }

    /**
     * Posts the user's comment (a reply to the comment parent, if given) on the item oid: a user whose email is not
     * confirmed gets 1109; a comment with a word of the seed's "toxicWords" gets 1108 unless force is set.
     */
    private JsonObject reply(User user, Call call) {
        String oid = call.param("oid");
        String text = call.param("text");
        if (oid == null || text == null || text.trim().isEmpty()) return error(ERROR_BAD_REQUEST, "A comment needs an item and a text");
        if (user.email == null || !user.emailConfirmed) return error(ERROR_EMAIL_NOT_CONFIRMED, "Confirm your email to comment");
        if (!"true".equals(call.param("force"))) {
            for (String word : strings(array(seed, "toxicWords"))) {
                if (text.toLowerCase(java.util.Locale.ROOT).contains(word)) return error(ERROR_TOXIC_COMMENT, "This comment may be hurtful");
            }
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", "c" + (nextId++));
        comment.addProperty("type", "comment");
        comment.addProperty("service", "flipboard");
        comment.addProperty("text", text.trim());
        comment.addProperty("userid", user.userid);
        comment.addProperty("authorDisplayName", user.name);
        comment.addProperty("authorUsername", user.username);
        comment.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        if (call.param("parent") != null) comment.addProperty("parentCommentId", call.param("parent"));
        comments.computeIfAbsent(oid, id -> new JsonArray()).add(comment);
        JsonObject answer = ok();
        JsonObject result = new JsonObject();
        result.addProperty("id", string(comment, "id"));
        answer.add("result", result);
        return answer;
    }

    /** The users who like each item, by the item's social id (oid), in the order they liked it. */
    private final Map<String, List<String>> likes = new LinkedHashMap<>();

    /** Likes (social/like) or unlikes (social/unlike) the item oid for the user; the app takes only code 200 as done. */
    private JsonObject like(User user, Call call, boolean liked) {
        String oid = call.param("oid");
        if (oid == null) return error(ERROR_BAD_REQUEST, "A like needs an item");
        List<String> likers = likes.computeIfAbsent(oid, id -> new ArrayList<>());
        likers.remove(user.userid);
        if (liked) likers.add(user.userid);
        JsonObject answer = ok();
        answer.addProperty("code", 200);
        return answer;
    }

    /** The item's comments, then an entry of type "like" for each user who likes it. */
    private JsonArray withLikes(String oid, JsonArray posted) {
        JsonArray commentary = posted.deepCopy();
        for (String userid : likes.getOrDefault(oid, List.of())) {
            JsonObject like = new JsonObject();
            like.addProperty("type", "like");
            like.addProperty("service", "flipboard");
            like.addProperty("userid", userid);
            like.addProperty("authorDisplayName", user(userid).name);
            like.addProperty("authorUsername", user(userid).username);
            commentary.add(like);
        }
        return commentary;
    }

    /** The messages for the user (edus) seeded under "userComms": all, or those named by edu_id. */
    private JsonObject userComms(Call call) {
        List<String> ids = call.params("edu_id");
        JsonArray results = new JsonArray();
        for (JsonElement e : array(seed, "userComms")) {
            if (ids.isEmpty() || ids.contains(string(e.getAsJsonObject(), "id"))) results.add(e);
        }
        JsonObject answer = ok();
        answer.add("results", results);
        return answer;
    }

    // ---- boards ----

    private JsonObject boardToc(JsonObject board) {
        String boardId = board.get("boardId").getAsString();
        JsonObject toc = new JsonObject();
        toc.addProperty("remoteid", BOARD_PREFIX + boardId);
        toc.addProperty("boardId", boardId);
        toc.addProperty("feedType", "board");
        toc.addProperty("service", "flipboard");
        toc.add("title", board.get("title"));
        toc.add("sectionTitle", board.get("title"));
        toc.add("description", board.get("description"));
        toc.add("version", board.get("version"));
        toc.add("userid", board.get("userid"));
        String rootTopic = string(board, "rootTopic");
        if (rootTopic != null) toc.add("rootTopic", topicInfo(rootTopic));
        JsonArray subsections = new JsonArray();
        for (String remoteid : strings(board.getAsJsonArray("sections"))) subsections.add(topicInfo(remoteid));
        toc.add("subsections", subsections);
        JsonArray excluded = new JsonArray();
        for (String remoteid : strings(board.getAsJsonArray("exclusions"))) excluded.add(topicInfo(remoteid));
        toc.add("excludedSubsections", excluded);
        JsonArray magazines = new JsonArray();
        for (String remoteid : strings(board.getAsJsonArray("magazines"))) magazines.add(toc(remoteid));
        toc.add("magazines", magazines);
        return toc;
    }

    private JsonObject boardsAnswer(List<JsonObject> list) {
        JsonObject answer = ok();
        JsonArray results = new JsonArray();
        for (JsonObject board : list) results.add(boardToc(board));
        answer.add("results", results);
        return answer;
    }

    private JsonObject boards(User user, Call call) {
        List<String> ids = call.params("boardIds");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject board : boards.values()) {
            String boardId = board.get("boardId").getAsString();
            if (ids.isEmpty() ? user.userid.equals(string(board, "userid")) : ids.contains(boardId)) list.add(board);
        }
        if (!ids.isEmpty() && list.isEmpty()) return error(ERROR_NOT_FOUND, "Board not found: " + ids);
        return boardsAnswer(list);
    }

    private JsonObject createBoard(User user, Call call) {
        String title = call.param("title");
        if (title == null || title.isEmpty()) return error(ERROR_BAD_REQUEST, "A board needs a title");
        JsonObject board = new JsonObject();
        String boardId = "b" + (nextId++);
        board.addProperty("boardId", boardId);
        board.addProperty("title", title);
        board.addProperty("description", call.param("description"));
        board.addProperty("rootTopic", call.param("rootTopic"));
        board.addProperty("userid", user.userid);
        board.addProperty("version", 1);
        JsonArray sectionsOfBoard = new JsonArray();
        for (String remoteid : call.params("addSection")) sectionsOfBoard.add(remoteid);
        board.add("sections", sectionsOfBoard);
        board.add("exclusions", new JsonArray());
        board.add("magazines", new JsonArray());
        boards.put(boardId, board);
        JsonObject answer = boardsAnswer(List.of(board));
        answer.addProperty("created", true);
        return answer;
    }

    private JsonObject updateBoard(Call call) {
        JsonObject board = boards.get(call.param("boardId"));
        if (board == null) return error(ERROR_NOT_FOUND, "Board not found: " + call.param("boardId"));
        String version = call.param("version");
        if (version != null && Integer.parseInt(version) != board.get("version").getAsInt()) {
            return error(ERROR_BAD_REQUEST, "Board version " + version + " is not the current one");
        }
        change(board, "sections", call.params("addSection"), call.params("removeSection"));
        change(board, "exclusions", call.params("addExclusion"), call.params("removeExclusion"));
        change(board, "magazines", call.params("addMagazines"), call.params("removeMagazines"));
        if (call.param("title") != null) board.addProperty("title", call.param("title"));
        if (call.param("description") != null) board.addProperty("description", call.param("description"));
        if (call.param("ranking") != null) board.addProperty("ranking", call.param("ranking"));
        board.addProperty("version", board.get("version").getAsInt() + 1);
        return boardsAnswer(List.of(board));
    }

    private static void change(JsonObject board, String key, List<String> add, List<String> remove) {
        List<String> values = strings(board.getAsJsonArray(key));
        for (String value : add) if (!values.contains(value)) values.add(value);
        values.removeAll(remove);
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        board.add(key, array);
    }

    private JsonObject deleteBoards(User user, Call call) {
        for (String boardId : call.params("boardId")) {
            JsonObject board = boards.get(boardId);
            if (board == null) return error(ERROR_NOT_FOUND, "Board not found: " + boardId);
            if (!user.userid.equals(string(board, "userid"))) return error(ERROR_BAD_REQUEST, "Not the user's board: " + boardId);
        }
        for (String boardId : call.params("boardId")) {
            boards.remove(boardId);
            user.favorites.remove(BOARD_PREFIX + boardId);
            user.following.remove(BOARD_PREFIX + boardId);
        }
        user.favoritesVersion++;
        return ok();
    }

    /** The topics that a board about the topic can be made of: the topic's subtopics. */
    private JsonObject customizeBoard(Call call) {
        String topicId = call.param("topicId");
        JsonObject topic = topicId == null ? null : sections.get(topicId);
        if (topic == null) return error(ERROR_NOT_FOUND, "Section not found: " + topicId);
        JsonObject group = new JsonObject();
        group.addProperty("title", string(topic, "title"));
        JsonArray subsections = new JsonArray();
        for (JsonElement remoteid : array(topic, "subtopics")) subsections.add(topicInfo(remoteid.getAsString()));
        group.add("subsections", subsections);
        JsonArray groups = new JsonArray();
        groups.add(group);
        JsonObject answer = ok();
        answer.add("groups", groups);
        return answer;
    }

    private JsonObject recommendedBoards() {
        JsonArray topics = new JsonArray();
        for (String remoteid : recommendedTopics) topics.add(topicInfo(remoteid));
        JsonObject answer = ok();
        answer.add("editorialResults", topics);
        return answer;
    }

    /** A board's content guide: the sections it is made of, then the served topics over and under them that it lacks. */
    private JsonObject contentGuide(Call call) {
        String remoteid = call.param("section");
        JsonObject board = remoteid != null && remoteid.startsWith(BOARD_PREFIX) ? boards.get(remoteid.substring(BOARD_PREFIX.length())) : null;
        if (board == null) return error(ERROR_NOT_FOUND, "Board not found: " + remoteid);
        List<String> own = concat(strings(board.getAsJsonArray("sections")), strings(board.getAsJsonArray("magazines")));
        List<String> near = concat(own, string(board, "rootTopic") == null ? List.of() : List.of(string(board, "rootTopic")));
        List<String> related = new ArrayList<>();
        for (Map.Entry<String, JsonObject> section : sections.entrySet()) {
            List<String> subtopics = strings(array(section.getValue(), "subtopics"));
            if (near.contains(section.getKey())) related.addAll(subtopics);
            if (subtopics.stream().anyMatch(near::contains) || near.contains(section.getKey())) related.add(section.getKey());
        }
        related.removeAll(own);
        JsonArray groups = new JsonArray();
        groups.add(guideGroup("On this board", own));
        if (!related.isEmpty()) groups.add(guideGroup("Related topics", related.stream().distinct().toList()));
        JsonObject answer = ok();
        answer.add("groups", groups);
        return answer;
    }

    private JsonObject guideGroup(String title, List<String> remoteids) {
        JsonObject group = new JsonObject();
        group.addProperty("title", title);
        JsonArray rows = new JsonArray();
        for (String remoteid : remoteids) rows.add(toc(remoteid));
        group.add("sections", rows);
        return group;
    }

    // ---- flags and less like this ----

    /** A report of an item, a section or a user: kept for the user; an unknown section is refused. */
    private JsonObject flagItem(User user, Call call) {
        String type = call.param("type");
        if (type == null || type.isEmpty()) return error(ERROR_BAD_REQUEST, "No flag type");
        String section = call.param("section");
        if (section != null && !sectionExists(section)) return error(ERROR_NOT_FOUND, "Section not found: " + section);
        JsonObject flag = new JsonObject();
        for (String key : List.of("type", "oid", "section", "url", "fuid", "commentid")) flag.addProperty(key, call.param(key));
        user.flags.add(flag);
        return ok();
    }

    /** Less of a source, topic or author ("type:entity"; social/lessLikeThis sends it as "value"); undo takes it back. */
    private JsonObject negativePreference(User user, Call call) {
        String type = call.param("type");
        String entity = call.param("entity") != null ? call.param("entity") : call.param("value");
        if (type == null || entity == null) return error(ERROR_BAD_REQUEST, "No type or entity");
        String key = type + ":" + entity;
        if ("true".equals(call.param("undo"))) user.lessLikeThis.remove(key);
        else if (!user.lessLikeThis.contains(key)) user.lessLikeThis.add(key);
        JsonObject answer = ok();
        JsonArray preferences = new JsonArray();
        user.lessLikeThis.forEach(preferences::add);
        answer.add("result", preferences);
        return answer;
    }

    /** What the user asked less of ("type:entity"), in order. */
    public synchronized List<String> lessLikeThis(String userid) {
        return new ArrayList<>(user(userid).lessLikeThis);
    }

    // ---- magazines ----

    private JsonObject magazines(Call call) {
        String owner = call.param("ownerid") != null ? call.param("ownerid") : call.uid;
        JsonArray magazines = new JsonArray();
        for (JsonObject magazine : user(owner).magazines) magazines.add(magazine);
        JsonObject answer = ok();
        answer.add("magazines", magazines);
        return answer;
    }

    /** Moves the user's magazine {@code moveId} (a magazine target) after {@code anchorId}; no anchor: to the front. */
    private JsonObject moveMagazine(User user, Call call) {
        JsonObject moved = null;
        for (JsonObject magazine : user.magazines) if (call.param("moveId") != null && call.param("moveId").equals(string(magazine, "magazineTarget"))) moved = magazine;
        if (moved == null) return error(ERROR_NOT_FOUND, "Magazine not found: " + call.param("moveId"));
        user.magazines.remove(moved);
        String anchor = call.param("anchorId");
        int index = 0;
        if (anchor != null && !anchor.isEmpty()) {
            index = -1;
            for (int i = 0; i < user.magazines.size(); i++) if (anchor.equals(string(user.magazines.get(i), "magazineTarget"))) index = i + 1;
            if (index < 0) {
                user.magazines.add(moved);
                return error(ERROR_NOT_FOUND, "Magazine not found: " + anchor);
            }
        }
        user.magazines.add(index, moved);
        return ok();
    }

    private JsonObject createMagazine(User user, Call call) {
        String title = call.param("title");
        if (title == null || title.isEmpty()) return error(ERROR_BAD_REQUEST, "A magazine needs a title");
        String id = "m" + (nextId++);
        String remoteid = "flipboard/magazine%2F" + id;
        JsonObject magazine = new JsonObject();
        magazine.addProperty("remoteid", remoteid);
        magazine.addProperty("magazineTarget", id);
        magazine.addProperty("title", title);
        magazine.addProperty("description", call.param("description"));
        magazine.addProperty("magazineVisibility", call.param("magazineVisibility"));
        magazine.addProperty("feedType", "magazine");
        magazine.addProperty("service", "flipboard");
        JsonObject author = new JsonObject();
        author.addProperty("userid", user.userid);
        author.addProperty("authorDisplayName", user.name);
        magazine.add("author", author);
        magazine.add("contributors", new JsonArray());
        user.magazines.add(magazine);
        JsonObject section = new JsonObject();
        section.addProperty("remoteid", remoteid);
        section.addProperty("feedType", "magazine");
        section.addProperty("title", title);
        section.addProperty("service", "flipboard");
        section.addProperty("userid", user.userid);
        section.add("items", new JsonArray());
        sections.put(remoteid, section);
        JsonObject answer = ok();
        answer.add("magazine", magazine);
        return answer;
    }

    private JsonObject contributors(Call call) {
        String sectionId = call.param("sectionid");
        if (sectionId == null || !sections.containsKey(sectionId)) return error(ERROR_NOT_FOUND, "Section not found: " + sectionId);
        JsonArray contributors = new JsonArray();
        for (User owner : users.values()) {
            for (JsonObject magazine : owner.magazines) {
                if (!sectionId.equals(string(magazine, "remoteid"))) continue;
                for (String userid : strings(array(magazine, "contributors"))) {
                    JsonObject contributor = new JsonObject();
                    contributor.addProperty("userid", userid);
                    contributor.addProperty("authorDisplayName", user(userid).name);
                    contributor.addProperty("authorUsername", user(userid).username);
                    contributor.addProperty("type", "contributor");
                    JsonObject profile = new JsonObject();
                    profile.addProperty("remoteid", "flipboard/user%2F" + userid);
                    profile.addProperty("feedType", "profile");
                    profile.addProperty("title", user(userid).name);
                    profile.addProperty("username", user(userid).username);
                    profile.addProperty("userID", userid);
                    profile.addProperty("service", "flipboard");
                    JsonArray links = new JsonArray();
                    links.add(profile);
                    contributor.add("sectionLinks", links);
                    contributors.add(contributor);
                }
            }
        }
        JsonObject answer = ok();
        answer.add("contributors", contributors);
        return answer;
    }

    /** Takes a contributor off a magazine; only the magazine's author may. */
    private JsonObject removeContributor(User user, Call call) {
        JsonObject magazine = magazineByTarget(call.param("target"));
        if (magazine == null) return error(ERROR_NOT_FOUND, "Magazine not found: " + call.param("target"));
        if (!user.magazines.contains(magazine)) return error(ERROR_BAD_REQUEST, "Not the user's magazine: " + call.param("target"));
        JsonArray contributors = magazine.getAsJsonArray("contributors");
        if (!contributors.remove(new JsonPrimitive(String.valueOf(call.param("contributorid"))))) {
            return error(ERROR_NOT_FOUND, "Not a contributor: " + call.param("contributorid"));
        }
        return ok();
    }

    /** The magazine whose target is [target], among all users' magazines, or null. */
    private JsonObject magazineByTarget(String target) {
        for (User owner : users.values()) {
            for (JsonObject magazine : owner.magazines) {
                if (target != null && target.equals(string(magazine, "magazineTarget"))) return magazine;
            }
        }
        return null;
    }

    /** Sets each key to the value in the same place; only the magazine's author may. */
    private JsonObject editMagazine(User user, Call call) {
        JsonObject magazine = magazineByTarget(call.param("target"));
        if (magazine == null) return error(ERROR_NOT_FOUND, "Magazine not found: " + call.param("target"));
        if (!user.magazines.contains(magazine)) return error(ERROR_BAD_REQUEST, "Not the user's magazine: " + call.param("target"));
        List<String> keys = call.params.getOrDefault("key", List.of());
        List<String> values = call.params.getOrDefault("value", List.of());
        if (keys.size() != values.size()) return error(ERROR_BAD_REQUEST, keys.size() + " keys for " + values.size() + " values");
        for (int i = 0; i < keys.size(); i++) {
            magazine.addProperty(keys.get(i), values.get(i));
            JsonObject section = sections.get(string(magazine, "remoteid"));
            if (section != null && keys.get(i).equals("title")) section.addProperty("title", values.get(i));
        }
        return ok();
    }

    /** Flips a link, with the message as its caption, into each target magazine of the user: it heads the magazine's feed. */
    private JsonObject compose(User user, Call call) {
        String url = call.param("url");
        if (url == null || url.isEmpty()) return error(ERROR_BAD_REQUEST, "Nothing to flip: no url");
        List<JsonObject> magazines = new ArrayList<>();
        for (String target : call.params("target")) {
            JsonObject magazine = magazineByTarget(target);
            if (magazine == null || !user.magazines.contains(magazine)) return error(ERROR_NOT_FOUND, "Magazine not found: " + target);
            magazines.add(magazine);
        }
        if (magazines.isEmpty()) return error(ERROR_BAD_REQUEST, "No magazine to flip into");
        String id = "flip-" + (nextId++);
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("type", "post");
        item.addProperty("service", call.param("service") != null ? call.param("service") : "flipboard");
        item.addProperty("title", url);
        item.addProperty("sourceURL", url);
        item.addProperty("text", call.param("message"));
        item.addProperty("authorDisplayName", user.name);
        item.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        items.put(id, item);
        for (JsonObject magazine : magazines) {
            JsonObject section = sections.get(string(magazine, "remoteid"));
            if (section == null) continue;
            JsonArray flipped = new JsonArray();
            flipped.add(id);
            flipped.addAll(array(section, "items"));
            section.add("items", flipped);
        }
        JsonObject answer = ok();
        answer.addProperty("result", id);
        return answer;
    }

    private JsonObject destroyMagazine(User user, Call call) {
        JsonObject magazine = magazineByTarget(call.param("target"));
        if (magazine == null || !user.magazines.contains(magazine)) return error(ERROR_NOT_FOUND, "Magazine not found: " + call.param("target"));
        user.magazines.remove(magazine);
        String remoteid = string(magazine, "remoteid");
        sections.remove(remoteid);
        for (User other : users.values()) {
            other.favorites.remove(remoteid);
            other.following.remove(remoteid);
        }
        return ok();
    }

    private final Map<String, String> inviteTokens = new LinkedHashMap<>();

    /** The list of sections that seed.json keeps under the name the app asks for (pageKey; "local": the local TV stations). */
    private JsonObject myLists(Call call) {
        String name = call.param("pageKey");
        JsonArray items = new JsonArray();
        JsonObject lists = seed.has("myLists") ? seed.getAsJsonObject("myLists") : new JsonObject();
        if (name != null) for (JsonElement e : array(lists, name)) items.add(toc(e.getAsString()));
        JsonObject answer = ok();
        answer.add("items", items);
        return answer;
    }

    /** A short link to a section; with createAction inviteToContribute, the link carries a new invite token. */
    private JsonObject shortenSection(Call call) {
        String sectionId = call.param("sectionid");
        if (sectionId == null || !sections.containsKey(sectionId)) return error(ERROR_NOT_FOUND, "Section not found: " + sectionId);
        String link = baseUrl() + "/section/" + java.net.URLEncoder.encode(sectionId, StandardCharsets.UTF_8);
        JsonObject answer = ok();
        answer.addProperty("permalink", link);
        if ("inviteToContribute".equals(call.param("createAction"))) {
            JsonObject magazine = null;
            for (User owner : users.values()) {
                for (JsonObject m : owner.magazines) if (sectionId.equals(string(m, "remoteid"))) magazine = m;
            }
            if (magazine == null) return error(ERROR_BAD_REQUEST, "Not a magazine: " + sectionId);
            String token = "invite" + (nextId++);
            inviteTokens.put(token, string(magazine, "magazineTarget"));
            link = link + "?inviteToken=" + token;
        }
        answer.addProperty("result", link);
        return answer;
    }

    /** Makes the user a contributor of the magazine that the invite token was made for. */
    private JsonObject acceptInvite(User user, Call call) {
        String target = call.param("target");
        String token = call.param("inviteToken");
        if (token == null || target == null || !target.equals(inviteTokens.get(token))) return error(ERROR_BAD_REQUEST, "No such invite: " + token);
        JsonObject magazine = magazineByTarget(target);
        if (magazine == null) return error(ERROR_NOT_FOUND, "Magazine not found: " + target);
        JsonArray contributors = magazine.getAsJsonArray("contributors");
        boolean created = !strings(contributors).contains(user.userid);
        if (created) contributors.add(user.userid);
        String remoteid = string(magazine, "remoteid");
        if (!user.following.contains(remoteid)) user.following.add(remoteid);
        JsonObject answer = ok();
        JsonArray results = new JsonArray();
        results.add(toc(remoteid));
        answer.add("results", results);
        answer.addProperty("created", created);
        return answer;
    }

    /**
     * A static file as asked for the app's content guide locale: the content guide marks the edition of that
     * locale (else its first) as the current one.
     */
    private Object staticFile(String name, String locale) {
        Object file = staticFile(name);
        if (!(file instanceof JsonObject) || !((JsonObject) file).has("editions")) return file;
        JsonArray editions = ((JsonObject) file).getAsJsonArray("editions");
        JsonObject current = null;
        for (JsonElement edition : editions) {
            if (current == null && locale != null && locale.equals(string(edition.getAsJsonObject(), "locale"))) current = edition.getAsJsonObject();
        }
        if (current == null && editions.size() > 0) current = editions.get(0).getAsJsonObject();
        for (JsonElement edition : editions) edition.getAsJsonObject().addProperty("currentEdition", edition == current);
        return file;
    }

    private Object staticFile(String name) {
        JsonElement file = staticFiles.get(name);
        return file == null ? null : JsonParser.parseString(file.toString().replace("{server}", baseUrl()));
    }

    // ---- short links ----

    /** The link that a short link (seed.json's shortLinks) stands for, with its type. */
    private Object lengthenUrl(Call call) {
        String url = call.param("url");
        JsonObject links = seed.has("shortLinks") ? seed.getAsJsonObject("shortLinks") : new JsonObject();
        if (url == null || !links.has(url)) return error(ERROR_NOT_FOUND, "Unknown short link: " + url);
        JsonObject result = links.getAsJsonObject(url).deepCopy();
        result.addProperty("url", url);
        JsonObject answer = ok();
        answer.add("result", result);
        return answer;
    }

    // ---- usage analytics ----

    private final List<JsonObject> usageEvents = new ArrayList<>();

    /** A batch of usage events (the form parameter data: a JSON array), kept in the order it arrived. */
    private Object usage(Call call) {
        String data = call.param("data");
        if (data == null) return error(ERROR_BAD_REQUEST, "No usage data");
        for (JsonElement event : JsonParser.parseString(data).getAsJsonArray()) usageEvents.add(event.getAsJsonObject());
        return ok();
    }

    /** The usage events received so far. */
    public synchronized List<JsonObject> usageEvents() {
        return new ArrayList<>(usageEvents);
    }

    // ---- helpers ----

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("errorcode", code);
        answer.addProperty("errormessage", message);
        answer.addProperty("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    private static JsonArray array(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static List<String> strings(JsonArray array) {
        List<String> values = new ArrayList<>();
        if (array != null) for (JsonElement e : array) values.add(e.getAsString());
        return values;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }
}
