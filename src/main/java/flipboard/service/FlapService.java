/*
 * Builds query-string URLs for the flap web service and runs its calls as background tasks: login,
 * commentary, section lists, magazine edits, sharing, likes, follow suggestions and read marks.
 * Each public method creates a FlapTask subclass and stores its arguments in fields through a
 * start-style method, which then calls execute. Execute later runs run on an RxJava I/O thread.
 * Most run methods build a URL with buildUrl, whose appendParams step turns key/value arguments
 * into encoded query pairs. They then send it through the network manager's OkHttp client, parse
 * the JSON reply and report to a ResponseCallback on that same background thread.
 */
package flipboard.service;

import android.content.Context;

import abtest.ExperimentManager;
import app.experiments.NglExperiment;
import flipboard.activities.FlipboardActivity;
import flipboard.model.AdMetricValues;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Magazine;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import json.FlipmagVariables;
import events.EditionChangedEvent;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import app.settings.LocaleManager;
import app.ui.Logger;
import app.ui.SnackbarHelper;
import util.DisplayUtils;
import util.MathUtils;
import util.StringFormatter;
import util.UrlEncoder;

/**
 * The unchecked suppression covers the raw Map.class parses that the tasks below assign to
 * Map<String, Object> results.
 */
@SuppressWarnings("unchecked")
public class FlapService {
    /**
     * Tasks log their full request URLs here at debug level, except login, which logs only the
     * path.
     */
    public static final Logger LOG = Logger.create("flap");
    /**
     * Only RetryingRequestTask reads this context, to look up the user agent.
     */
    final Context context;

    /**
     * Supplies the udid and tuuid put into every built URL. The User2 passed to each method, also
     * called session, is a different object and supplies the user id.
     */
    private final FlipboardManager session;
    public final String deviceId;
    /**
     * Read once in the constructor and never reassigned in this class, so buildUrl keeps using the
     * base URL that was current at construction.
     */
    private String baseUrl;

    FlapService(final Context context) {
        this.session = FlipboardManager.getInstance();
        this.context = context;
        this.deviceId = FlipboardManager.getInstance().getDeviceId();
        baseUrl = FlapBaseUrlManager.getBaseUrl();
    }

    /**
     * Walks params as key/value pairs and appends each one as "&key=value", with the value
     * URL-encoded and the key left as is; it returns the whole buffer. A null value drops its
     * pair. An array or List value repeats the key once per element, so elements must be non-null.
     * A Boolean in the key slot guards the next pair and skips it when FALSE. Example: ("a", 1,
     * false, "b", 2, "c", null, "d", List.of("x", "y")) appends "&a=1&d=x&d=y".
     */
    private String appendParams(StringBuilder buf, Object... params) {
        int i = 0;
        while (i < params.length) {
            Object key = params[i++];
            // A Boolean before a key/value pair makes that pair conditional
            if (key instanceof Boolean) {
                if (Boolean.FALSE.equals(key)) {
                    // The guard was already consumed by the read above, so adding two passes over
                    // the guarded key and its value.
                    i += 2;
                    continue;
                } else {
                    // A TRUE guard is simply dropped, and the real key is read from the next slot.
                    key = params[i++];
                }
            }
            // Values are never checked for Boolean, so a Boolean here is written as text. For
            // example, "subscribe", Boolean.TRUE gives "&subscribe=true".
            Object value = params[i++];
            if (value != null) {
                if (value instanceof Object[]) {
                    for (Object item : (Object[]) value) {
                        buf.append("&");
                        buf.append(key);
                        buf.append('=');
                        buf.append(UrlEncoder.encode(item.toString()));
                    }
                } else if (value instanceof List) {
                    for (Object item : (List<?>) value) {
                        buf.append("&");
                        buf.append(key);
                        buf.append('=');
                        buf.append(UrlEncoder.encode(item.toString()));
                    }
                } else {
                    buf.append("&");
                    buf.append(key);
                    buf.append('=');
                    buf.append(UrlEncoder.encode(value.toString()));
                }
            }
        }
        return buf.toString();
    }

    /**
     * Build a full flap url with userId, udid, version, etc added to params.
     *
     * @param path   the url path
     * @param params the parameters to append to the url.
     */
    public String buildUrl(String path, User2 session, Object... params) {
        // The result is base + path + "/" + userId + "?userid=…", then the fixed device and locale
        // fields, jobid, the optional ngl variant, and last the caller's params. Example: path
        // "/v1/social/like" with user 42 gives base + "/v1/social/like/42?userid=42&udid=…". A
        // null session puts 0 in both places.
        String locale = LocaleManager.getCurrentLocale();
        String localeContentGuideLanguage = ContentGuideStore.getLocale();
        String jobId = FlipboardManager.getInstance().getNetwork().getJobId();
        String currentLanguage = Locale.getDefault().getLanguage();
        String app = FlipboardManager.getInstance().isBriefingPlus() ? "briefingplus" : "flipboard";
        StringBuilder buf = new StringBuilder(128);
        buf.append(baseUrl);
        buf.append(path);
        buf.append("/");
        String userId = String.valueOf(session == null ? 0 : session.userId);
        buf.append(userId);
        // Only device, language, locale and content-guide locale are URL-encoded here. Udid,
        // tuuid, version and the app name are inserted unchanged.
        buf.append(StringFormatter.format(
                "?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s",
                userId,
                this.session.getUdid(),
                this.session.getTuuid(),
                FlipboardManager.getInstance().getDeviceInfo().getAppVersion(),
                UrlEncoder.encode(FlipboardManager.getInstance().getDeviceInfo().getDeviceModel()),
                UrlEncoder.encode(currentLanguage),
                UrlEncoder.encode(locale),
                FlipboardManager.getInstance().getScreenSize(),
                UrlEncoder.encode(localeContentGuideLanguage),
                app));
        // jobId is appended unencoded after the formatted block, so it always comes before any
        // caller params.
        buf.append(String.format("&jobid=%s", jobId));
        if (NglExperiment.INSTANCE.isNglEnabled()) {
            buf.append("&variant=ngl");
        }
        // The fixed block has already opened the query with "?", so appendParams only needs to
        // prefix each pair with "&".
        return appendParams(buf, params);
    }

    /**
     * Build a flap url from the given path with udid, version, device and locale info;
     * the userid is added only for users that are not guests. The params are not appended.
     *
     * @param path   the url path
     */
    public String buildCuratorUrl(String path, User2 session, Object... params) {
        // The path is used exactly as given, with no base URL and no user-id segment. session must
        // be non-null because isGuest is called on it.
        StringBuilder buf = new StringBuilder(128);
        buf.append(path);
        String locale = LocaleManager.getCurrentLocale();
        String currentLanguage = Locale.getDefault().getLanguage();
        buf.append(StringFormatter.format(
                "?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f",
                this.session.getUdid(),
                this.session.getTuuid(),
                FlipboardManager.getInstance().getDeviceInfo().getAppVersion(),
                UrlEncoder.encode(FlipboardManager.getInstance().getDeviceInfo().getDeviceModel()),
                UrlEncoder.encode(currentLanguage),
                UrlEncoder.encode(locale),
                FlipboardManager.getInstance().getScreenSize()));
        // Here userid comes last and only for non-guests, whereas buildUrl always puts it first.
        if (!session.isGuest()) {
            buf.append("&userid=");
            buf.append(session.userId);
        }
        return buf.toString();
    }

    /**
     * Build a full flap login URL with userId, udid, version, etc added to params.
     *
     * @param session user
     * @param service vendor type
     * @param id      entry point
     * @return the flap URL
     */
    public String buildLoginUrl(User2 session, String service, String id) {
        // Gives ".../v1/users/services/<userId>?…&loginService=<service>&entrypoint=<id>"; a null
        // id drops the entrypoint pair.
        return buildUrl("/v1/users/services", session, "loginService", service, "entrypoint", id);
    }

    /**
     * Build a full flap login URL with subscribe=TRUE
     *
     * @param session user
     * @param service vendor type
     * @param id      entry point
     * @return the flap URL
     * @see FlapService#buildLoginUrl(User2, String, String)
     */
    public String buildSubscribeLoginUrl(User2 session, String service, String id) {
        // Boolean.TRUE sits in a value slot here, not a key slot, so it is written as
        // "&subscribe=true" rather than acting as a guard.
        return buildUrl("/v1/users/services", session, "loginService", service, "subscribe", Boolean.TRUE, "entrypoint", id);
    }

    /**
     * Base of every background call. Subclasses store their inputs in fields and then call
     * execute, and run reads those fields later on an I/O thread, so every field must be set
     * before execute is called.
     */
    public abstract static class FlapTask {
        final User2 session;

        protected FlapTask(User2 session) {
            this(session, false);
        }

        protected FlapTask(User2 session, boolean asNewThread) {
            this.session = session;
        }

        /**
         * Override this method to make the service call.
         */
        protected abstract void run();

        /**
         * Wraps the task in a one-item Observable subscribed on Schedulers.io(). Execute therefore
         * returns at once, and the observer calls run on an I/O thread, so callbacks fired from
         * run are off the calling thread.
         */
        public void execute() {
            Observable.just(this)
                .subscribeOn(Schedulers.io())
                .subscribe(new EditionChangedEvent<FlapTask>() {
                    @Override
                    public void onNext(FlapTask flapTask) {
                        flapTask.run();
                    }
                });
        }
    }

    // Used for Async Calls
    public interface ResponseCallback<T> {
        /**
         * For the Map-based tasks this is the whole JSON object, whose "success" field was true.
         */
        void onSuccess(T result);

        /**
         * The message comes from the HTTP status text, the exception, or the server's
         * "errormessage" field. It can be null when that field is absent.
         */
        void onFailure(String errorMessage);
    }

    /**
     * Routes maintenance and transport failures into onError with the same fixed status 1100 and
     * error -1, so a subclass only has to implement onError and onSuccess.
     */
    public static abstract class LoginListener implements FlapService.ResponseCallback<UserInfo> {
        public abstract void onError(int statusCode, int error, String errorMessage);

        public void onMaintenance() {
            onError(1100, -1, "Down for maintenance");
        }

        @Override
        public void onFailure(String errorMessage) {
            onError(1100, -1, errorMessage);
        }
    }

    /**
     * Subclasses supply only the URL, and run hands it to sendLoginRequest. The listener must be
     * set with setListener before execute, because every outcome calls it without a null check.
     */
    private abstract class LoginTask extends FlapTask {
        LoginListener listener;

        LoginTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            String url = buildUrl();
            sendLoginRequest(url);
        }

        protected abstract String buildUrl();

        void setListener(LoginListener listener) {
            this.listener = listener;
        }

        /**
         * Splits the built URL at the first "?" and POSTs the query part as a form body to the
         * bare path. For example, "base/v1/users/xauthLogin/0?userid=0&password=p" becomes a POST
         * to "base/v1/users/xauthLogin/0" with body "userid=0&password=p".
         */
        protected void sendLoginRequest(String url) {
            // the parameters carry the password, so they are sent in the form body and only the path is logged
            String[] urlParts = url == null ? new String[]{null} : url.split("\\?", 2);
            String path = urlParts[0];
            // A URL without "?" posts an empty body.
            String form = urlParts.length > 1 ? urlParts[1] : "";
            LOG.debug("flap: %s", path);
            try {
                Response response = FlipboardManager.getInstance().getNetwork().getHttpClient().newCall(
                        FlipboardManager.getInstance().getNetwork()
                                .newRequestBuilder()
                                .url(path)
                                .post(RequestBody.create(
                                        form.getBytes(),
                                        MediaType.get("application/x-www-form-urlencoded;charset=UTF-8")
                                ))
                                .build()
                ).execute();
                int statusCode = response.code();

                // A 200 reply can still be a failed login, because the JSON success flag decides.
                // In that case errorcode, loginDetails.error (or -1) and errormessage (or "") are
                // passed to onError.
                if (statusCode == 200) {
                    UserInfo userInfo = FlipmagVariables.fromJson(FlipboardManager.getInstance().getNetwork().readBody(response), UserInfo.class);
                    if (userInfo == null) {
                        listener.onFailure("Unexpected null response from flap");
                        return;
                    } else if (!userInfo.success) {
                        FlapService.LoginListener loginListener = listener;
                        int errorCode = userInfo.errorcode;
                        int loginError = userInfo.loginDetails != null ? userInfo.loginDetails.error : -1;
                        String errormessage = userInfo.errormessage != null ? userInfo.errormessage : "";
                        loginListener.onError(errorCode, loginError, errormessage);
                        return;
                    }
                    // Experiments from the reply are stored before onSuccess, so the listener
                    // already sees them. The nested userInfo is delivered when present, otherwise
                    // the top-level reply.
                    ExperimentManager.setExperiments(userInfo.experiments);
                    listener.onSuccess(userInfo.userInfo != null ? userInfo.userInfo : userInfo);
                } else if (statusCode == 418) {
                    // Down for maintenance
                    listener.onMaintenance();
                } else {
                    // Login attempt failed
                    listener.onFailure("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                FlapService.LOG.error(e);
                // The login attempt is failed.
                listener.onFailure("unexpected exception: " + e);
            } finally {
                // The listener is cleared whatever the outcome, so the task cannot report again
                // without another setListener call.
                listener = null;
            }

        }
    }

    /**
     * Starts the request at once and returns the running task; the result reaches the listener
     * later from the I/O thread.
     */
    public XAuthLogin loginXAuth(User2 session, ConfigService configService, String username, String password, LoginListener listener) {
        return new XAuthLogin(session, configService).start(username, password, listener);
    }

    /**
     * The username and password pass through buildUrl into the URL, and then through
     * sendLoginRequest into the POST body.
     */
    public class XAuthLogin extends LoginTask {

        String username;
        String password;
        ConfigService configService;

        XAuthLogin(User2 session, ConfigService configService) {
            super(session);
            this.configService = configService;
        }

        @Override
        protected String buildUrl() {
            // The config may rename the username parameter, with "username" as the default.
            // Example: a configured key "email" yields "&email=<user>&password=<pass>".
            String authenticationUserNameKey = configService.authenticationUserNameKey != null ? UrlEncoder.encode(configService.authenticationUserNameKey) : "username";
            // A configured endpoint replaces the default path and omits the loginService pair.
            // Otherwise /v1/users/xauthLogin is used with loginService set to the config id.
            return configService.authenticationEndPoint != null ?
                    FlapService.this.buildUrl("/" + UrlEncoder.encode(configService.authenticationEndPoint), session,
                            authenticationUserNameKey, username, "password", password) :
                    FlapService.this.buildUrl("/v1/users/xauthLogin", session,
                            authenticationUserNameKey, username, "password", password, "loginService", configService.id);
        }

        /**
         * The listener and credentials are stored before execute because run, which reads them,
         * executes later on another thread.
         */
        XAuthLogin start(String username, String password, LoginListener listener) {
            setListener(listener);
            this.username = username;
            this.password = password;
            execute();
            return this;
        }
    }

    /**
     * Uses the default commentary endpoint with no page key.
     */
    public void fetchCommentary(User2 session, List<String> items, CommentaryListener callback) {
        CommentaryTask task = new CommentaryTask(session);
        task.fetch(items, callback);
    }

    /**
     * The url argument fills the page-key slot, so the likes request carries it as
     * "&pageKey=<url>".
     */
    public void fetchLikes(User2 session, List<String> idList, String url, CommentaryListener callback) {
        CommentaryTask task = new CommentaryTask(session);
        task.start(idList, "/v1/social/likes", url, callback);
    }

    public interface CommentaryListener extends ResponseCallback<CommentaryResult> {
    }

    /**
     * Called in place of onFailure when a failed like reply carries "relogin" as its action along
     * with an errormessage.
     */
    public interface LikeCallback extends ResponseCallback<Map<String, Object>> {
        void onReloginRequired(String service, String errorMessage);
    }

    /**
     * One instance serves one request. start fills ids, endpoint, page key and callback, and run
     * sends the ids as repeated "oid" pairs; for example, ["a","b"] gives "&oid=a&oid=b".
     */
    private class CommentaryTask extends FlapTask {

        List<String> ids;
        CommentaryListener callback;
        private String endpoint = "/v1/social/commentary";
        private String pageKey;

        CommentaryTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            CommentaryResult response = null;
            String url = buildUrl(endpoint, session, "oid", ids, "pageKey", pageKey);
            LOG.debug("flap.commentary: url=%s", url);
            try {
                Response httpResponse = FlipboardManager.getInstance().getNetwork().getHttpClient().newCall(
                        FlipboardManager.getInstance().getNetwork()
                                .newRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build()
                ).execute();
                // On a 200 reply the parsed result goes straight to onSuccess, even when the body
                // parses to null. Any other status reports the HTTP status message.
                if (httpResponse.code() == 200) {
                    response = FlipmagVariables.fromJson(FlipboardManager.getInstance().getNetwork().readBody(httpResponse), CommentaryResult.class);
                    callback.onSuccess(response);
                } else {
                    callback.onFailure("Unexpected response from flap: " + httpResponse.message());
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onFailure("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        /**
         * A null pageKey makes appendParams omit the pageKey pair.
         */
        public CommentaryTask fetch(List<String> ids, CommentaryListener callback) {
            return start(ids, "/v1/social/commentary", null, callback);
        }

        public CommentaryTask start(List<String> ids, String endpoint, String pageKey, CommentaryListener callback) {
            this.ids = ids;
            this.callback = callback;
            this.endpoint = endpoint;
            this.pageKey = pageKey;
            execute();
            return this;
        }
    }

    /**
     * The endpoint path is the config's subsectionMethodName, so each service config chooses its
     * own list method.
     */
    public void fetchSectionLists(User2 session, ConfigService configService, String pageKey, SectionListCallback callback) {
        SectionListTask task = new SectionListTask(session);
        task.start(configService.subsectionMethodName, pageKey, callback);
    }

    public interface SectionListCallback extends ResponseCallback<SectionListResult> {
    }

    private class SectionListTask extends FlapTask {

        String path;
        String pageKey;
        SectionListCallback callback;

        SectionListTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            SectionListResult response;
            // The path gets a leading "/"; for example, "lists" becomes
            // "/lists/<userId>?…&pageKey=…".
            String url = buildUrl("/" + path, session, "pageKey", pageKey);
            LOG.debug("flap.lists: url=%s", url);
            try {
                Response httpResponse = FlipboardManager.getInstance().getNetwork().getHttpClient().newCall(
                        FlipboardManager.getInstance().getNetwork()
                                .newRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build()
                ).execute();
                if (httpResponse.code() == 200) {
                    response = FlipmagVariables.fromJson(FlipboardManager.getInstance().getNetwork().readBody(httpResponse), SectionListResult.class);
                    callback.onSuccess(response);
                } else {
                    callback.onFailure("Unexpected response from flap: " + httpResponse.message());
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onFailure("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        public SectionListTask start(String path, String pageKey, SectionListCallback callback) {
            this.path = path;
            this.pageKey = pageKey;
            this.callback = callback;
            execute();
            return this;
        }
    }

    /**
     * Unlike the other tasks, it accepts a null callback: the request is still sent and the
     * outcome is dropped.
     */
    private class RemoveServiceTask extends FlapTask {
        String service;
        ResponseCallback<Map<String, Object>> callback;

        RemoveServiceTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            String url = buildUrl("/v1/flipboard/removeService", session, "service", service);
            LOG.debug("Flap removeService: %s", url);
            try {
                Response response = FlipboardManager.getInstance().getNetwork().getHttpClient().newCall(
                        FlipboardManager.getInstance().getNetwork()
                                .newRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build()
                ).execute();
                if (callback != null) {
                    if (response.code() == 200) {
                        Map<String, Object> map = FlipmagVariables.fromJson(FlipboardManager.getInstance().getNetwork().readBody(response), Map.class);
                        if (map != null) {
                            // A 200 reply counts as success only when its JSON "success" is true;
                            // a missing field is read as false.
                            boolean success = MathUtils.getBoolean(map, "success", false);
                            if (success) {
                                callback.onSuccess(map);
                            } else {
                                callback.onFailure(MathUtils.getString(map, "errormessage", null));
                            }
                        } else {
                            callback.onFailure("Unexpected null response from flap");
                        }
                    } else {
                        callback.onFailure("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (IOException e) {
                LOG.error(e);
                if (callback != null) callback.onFailure("unexpected exception: " + e);
            } finally {
                callback = null;
            }


        }

        public RemoveServiceTask start(String serviceName, ResponseCallback<Map<String, Object>> callback) {
            this.service = serviceName;
            this.callback = callback;
            execute();
            return this;
        }
    }

    /**
     * Shared sender for the magazine, contributor, cover and follow-list tasks; callback must be
     * non-null.
     */
    void postForm(ResponseCallback<Map<String, Object>> callback, String url, FlapTask task) {
        postFormAndHandle(callback, url, task, false);
    }

    /**
     * Sends the URL with the form content-type header, then maps the reply. A non-200 status
     * reports the status message, and a body that parses to null reports a message naming the URL.
     * A true "success" passes the whole map to onSuccess, and anything else passes on
     * "errormessage". IOExceptions are logged and reported as failures.
     */
    void postFormAndHandle(ResponseCallback<Map<String, Object>> callback, String url, FlapTask task, boolean parseResponse) {
        try {
            Response httpResponse = FlipboardManager.getInstance().getNetwork().getHttpClient().newCall(
                    FlipboardManager.getInstance().getNetwork()
                            .newRequestBuilder()
                            .url(url)
                            .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                            .build()
            ).execute();
            if (httpResponse.code() != 200) {
                callback.onFailure("Unexpected response from flap: " + httpResponse.message());
                return;
            }
            Map<String, Object> map = FlipmagVariables.fromJson(FlipboardManager.getInstance().getNetwork().readBody(httpResponse), Map.class);
            if (map != null) {
                boolean success = MathUtils.getBoolean(map, "success", false);
                if (success) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailure(MathUtils.getString(map, "errormessage", null));
                }
            } else {
                callback.onFailure("Unexpected null response for: " + url);
            }
        } catch (IOException e) {
            LOG.error(e);
            callback.onFailure("unexpected exception: " + e);
        }
    }


    /**
     * Returns the running task. Visibility is sent via its toString, and a null description,
     * category or link drops its pair.
     */
    public CreateMagazineTask createMagazine(User2 session, String title, String description, MagazineVisibility visibility, String category, String link, ResponseCallback<Map<String, Object>> callback) {
        CreateMagazineTask task = new CreateMagazineTask(session);
        return task.start(title, description, visibility, category, link, callback);
    }

    public class CreateMagazineTask extends FlapTask {
        ResponseCallback<Map<String, Object>> callback;
        private String title;
        private String description;
        private MagazineVisibility visibility;
        private String category;
        private String link;

        CreateMagazineTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            String endpoint = buildUrl("/v1/curator/createMagazine", session,
                    "magazineVisibility", visibility,
                    "title", title,
                    "description", description,
                    "magazineCategory", category,
                    "link", link
            );
            LOG.debug("flap.createMagazine: url=%s", endpoint);
            postForm(callback, endpoint, this);
        }

        public CreateMagazineTask start(String title, String description, MagazineVisibility visibility, String category, String link, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, description, visibility);
            this.title = title;
            this.description = description;
            this.visibility = visibility;
            this.callback = callback;
            this.category = category;
            this.link = link;
            execute();
            return this;
        }
    }

    /**
     * Sends /v1/curator/destroyMagazine with the magazine id as "target" and returns the running
     * task.
     */
    public DeleteMagazineTask deleteMagazine(User2 session, String id, ResponseCallback<Map<String, Object>> callback) {
        DeleteMagazineTask task = new DeleteMagazineTask(session);
        return task.start(id, callback);
    }

    public class DeleteMagazineTask extends FlapTask {
        ResponseCallback<Map<String, Object>> callback;
        private String magazineId;

        DeleteMagazineTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            String endpoint = buildUrl("/v1/curator/destroyMagazine", session,
                    "target", magazineId);
            LOG.debug("flap.deleteMagazine: url=%s", endpoint);
            postForm(callback, endpoint, this);
        }

        public DeleteMagazineTask start(String magazineId, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("deleting magazine %s", magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            execute();
            return this;
        }
    }

    public RemoveItemTask removeItemFromMagazine(User2 session, String magazineId, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
        RemoveItemTask task = new RemoveItemTask(session);
        return task.start(magazineId, item, callback);
    }

    public class RemoveItemTask extends FlapTask {
        ResponseCallback<Map<String, Object>> callback;
        private String magazineId;
        private String itemId;
        private String sourceUrl;

        RemoveItemTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            // The item is identified by both its source URL and its id, with the magazine as the
            // target.
            String endpoint = buildUrl("/v1/social/destroy", session,
                    "url", sourceUrl,
                    "oid", itemId,
                    "target", magazineId);
            LOG.debug("flap.removeItemFromMagazine: url=%s", endpoint);
            postForm(callback, endpoint, this);
        }

        /**
         * The id and source URL are read from item at start time, not in run, and item must be
         * non-null because getTitle is called on it.
         */
        public RemoveItemTask start(String magazineId, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("Removin item %s from magazine %s", item.getTitle(), magazineId);
            this.magazineId = magazineId;
            this.itemId = item.getId();
            this.sourceUrl = item.getSourceURL();
            this.callback = callback;
            execute();
            return this;
        }
    }

    /**
     * Uses the current user from FlipboardManager instead of a session argument.
     */
    public void removeContributor(String magazineId, String contributorId, ResponseCallback<Map<String, Object>> callback) {
        RemoveContributorTask task = new RemoveContributorTask(FlipboardManager.getInstance().getCurrentUser());
        task.start(magazineId, contributorId, callback);
    }

    private class RemoveContributorTask extends FlapTask {
        ResponseCallback<Map<String, Object>> callback;
        private String magazineId;
        private String contributorId;

        RemoveContributorTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            String endpoint = buildUrl("/v1/curator/removeContributor", session,
                    "target", magazineId,
                    "contributorid", contributorId);
            LOG.debug("flap.removeContributor: url=%s", endpoint);
            postForm(callback, endpoint, this);
        }

        public RemoveContributorTask start(String magazineId, String contributorId, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("remove contributor %s from %s", contributorId, magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            this.contributorId = contributorId;
            execute();
            return this;
        }
    }

    /**
     * Every editable field is copied from the Magazine, so each edit resends visibility, title and
     * the invite flag, plus description and category when set.
     */
    public EditMagazineTask editMagazine(User2 session, Magazine magazine, ResponseCallback<Map<String, Object>> callback) {
        EditMagazineTask task = new EditMagazineTask(session);
        return task.start(magazine.magazineTarget, magazine.magazineVisibility, magazine.title, magazine.description, magazine.magazineCategory, magazine.magazineContributorsCanInviteOthers, callback);
    }

    class EditMagazineTask extends FlapTask {
        ResponseCallback<Map<String, Object>> callback;
        private String magazineId;
        private MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        private boolean canInvite;

        EditMagazineTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            // Keys and values are repeated parameters matched by order, and the Boolean guards
            // keep the two lists aligned. Example with a null description and category "news":
            // keys magazineVisibility, title, magazineCategory,
            // magazineContributorsCanInviteOthers and values visibility, title, news, canInvite,
            // four of each. canInvite is sent as "true" or "false".
            String endpoint = buildUrl("/v1/curator/editMagazine", session,
                    "target", magazineId,
                    "key", "magazineVisibility",
                    "key", "title", description != null,
                    "key", "description", category != null,
                    "key", "magazineCategory", "key", "magazineContributorsCanInviteOthers",
                    "value", visibility,
                    "value", title,
                    description != null, "value", description,
                    category != null, "value", category,
                    "value", canInvite);
            LOG.debug("flap.editMagazine: url=%s", endpoint);
            postForm(callback, endpoint, this);
        }

        public EditMagazineTask start(String magazineId, MagazineVisibility visibility, String title, String description, String category, boolean canInvite, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", magazineId, title, description, visibility, category);
            this.magazineId = magazineId;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.canInvite = canInvite;
            execute();
            return this;
        }
    }

    public void setCoverItem(User2 session, String magazineId, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
        SetCoverTask task = new SetCoverTask(session);
        task.start(magazineId, item, callback);
    }

    /**
     * A null item clears the cover by sending coverItemId with an empty value.
     */
    private class SetCoverTask extends FlapTask {
        ResponseCallback<Map<String, Object>> callback;
        private String magazineId;
        private FeedItem item;

        SetCoverTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            String url;
            if (item == null) {
                url = buildUrl("/v1/curator/editMagazine", session,
                        "target", magazineId,
                        "key", "coverItemId", "value", "");
            } else {
                String imageUrl = item.getImageUrl();
                // With an image URL, coverItemId pairs with the item id and imageURL with the
                // image URL. Without one, both guards drop together and only coverItemId and the
                // item id remain.
                url = buildUrl("/v1/curator/editMagazine", session,
                        "target", magazineId,
                        "key", "coverItemId", imageUrl != null,
                        "key", "imageURL",
                        "value", item.getId(), imageUrl != null, "value", imageUrl);
            }
            LOG.debug("flap.editMagazine: url=%s", url);
            postForm(callback, url, this);
        }

        public SetCoverTask start(String magazineId, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
            if (item != null && item.getTitle() != null) {
                LOG.debug("promoting item %s to cover of magazine %s", item.getTitle(), magazineId);
            }
            this.magazineId = magazineId;
            this.item = item;
            this.callback = callback;
            execute();
            return this;
        }
    }

    /**
     * The subclass supplies the full URL. run sends it, retries 5xx replies with a doubling
     * back-off, and reports through onError and onSuccess, which do nothing unless overridden.
     */
    public abstract class RetryingRequestTask extends FlapTask {
        private final boolean parseResponse;

        /**
         * When true, both the form content-type header and the ab_test headers are left out.
         */
        public boolean skipAbTests = false;

        RetryingRequestTask(User2 session, boolean parseResponse) {
            super(session);
            this.parseResponse = parseResponse;
        }

        @Override
        protected void run() {
            String url = buildUrl();
            int backOffTime = 1000; // milliseconds
            try {
                // numAttempts is raised before each request, so requests see 2, 3 and 4, and
                // retrying stops once it passes 3. Trace with constant 503 replies: the first
                // request waits 1000 ms, the second waits 2000 ms, and the third goes to onError,
                // three requests in all.
                int numAttempts = 1;
                while (true) {
                    numAttempts++;
                    LOG.debug("URL %s", url);
                    Request.Builder requestBuilder = FlipboardManager.getInstance().getNetwork().newRequestBuilder()
                            .url(url);
                    if (!skipAbTests) {
                        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        Headers.Builder headers = new Headers.Builder();
                        String abTest = ExperimentManager.getAbTests();
                        if (!MathUtils.isEmpty(abTest)) {
                            // Each comma-separated entry becomes its own ab_test header; for
                            // example, "a,b" gives two headers.
                            String[] splits = abTest.split(",");
                            for (String split : splits) {
                                headers.add("ab_test", split);
                            }
                            requestBuilder.headers(headers.build());
                        }
                    }

                    // The user agent is the first element of the pair returned for this context,
                    // passed through SnackbarHelper.sanitize before it is set.
                    String userAgent = DisplayUtils.getUserAgentInfo(context).first;
                    if (userAgent != null) {
                        userAgent = SnackbarHelper.sanitize(userAgent);
                        requestBuilder.header("User-Agent", userAgent);
                    }

                    Response response = FlipboardManager.getInstance().getNetwork().getHttpClient().newCall(
                            requestBuilder.build()
                    ).execute();
                    try {
                        // Retry 5xx errors at most twice
                        if (response.code() >= 500 && response.code() < 600
                                && numAttempts <= 3) {
                            try {
                                LOG.warn("RETRY attempt %s after %s ms: %s", numAttempts, backOffTime, url);
                                // If the sleep throws, the throwable is reported and the next
                                // attempt starts at once.
                                Thread.sleep(backOffTime);
                                backOffTime *= 2;
                            } catch (Throwable t) {
                                try {
                                    Logger.INSTANCE.report(t);
                                } catch (Throwable ignore) {
                                }
                            }
                        } else {
                            // A non-200 reply outside the retry window ends the loop with onError.
                            // A 200 reply with parseResponse false ends it with no callback at
                            // all.
                            if (response.code() != 200) {
                                onError("Unexpected response: " + response.message());
                            } else if (parseResponse) {
                                FlintObject result =
                                        FlipmagVariables.fromJson(FlipboardManager.getInstance().getNetwork().readBody(response), FlintObject.class);
                                if (result != null) {
                                    onSuccess(result);
                                } else {
                                    onError("Unexpected null response from " + url);
                                }
                            }
                            break;
                        }
                    } finally {
                        // The response is closed after every attempt, including retried ones,
                        // before the next request is built.
                        response.close();
                    }
                }
            } catch (Exception e) {
                // Any exception, including one thrown by buildUrl or by parsing, ends the task
                // through onError.
                LOG.error(e);
                onError("unexpected exception: " + e);
            }
        }

        protected abstract String buildUrl();

        protected void onError(String errorMessage) {
        }

        protected void onSuccess(FlintObject object) {
        }
    }

    /**
     * Fetches the URL exactly as given, with no flap query fields and no ab_test headers. Since
     * parseResponse is false, success is never reported.
     */
    public FetchTask fetchRaw(User2 session, String url) {
        FetchTask task = new FetchTask(session);
        task.skipAbTests = true;
        return task.start(url);
    }

    public class FetchTask extends RetryingRequestTask {

        String url;

        FetchTask(User2 session) {
            super(session, false);
        }

        @Override
        protected String buildUrl() {
            return url;
        }

        public FetchTask start(String url) {
            this.url = url;
            super.execute();
            return this;
        }
    }

    /**
     * Shares an item identified by its social id and its service.
     */
    public void shareItem(User2 session, Section section, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
        new ShareTask(session, section, item).start(callback);
    }

    private class ShareTask extends FlapTask {
        final FeedItem item;
        ResponseCallback<Map<String, Object>> callback;

        ShareTask(User2 session, Section section, FeedItem item) {
            super(session);
            this.item = item;
        }

        @Override
        protected void run() {
            String url = buildUrl("/v1/social/share", session,
                    "oid", this.item.getFeedItemSocialId(), "service", this.item.getService());

            Map<String, Object> response;

            LOG.debug("flap.share: url=%s", url);
            try {
                Response httpResponse = FlipboardManager.getInstance().getNetwork().getHttpClient().newCall(
                        FlipboardManager.getInstance().getNetwork()
                                .newRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build()
                ).execute();
                if (httpResponse.code() == 200) {
                    response = FlipmagVariables.fromJson(FlipboardManager.getInstance().getNetwork().readBody(httpResponse), Map.class);
                    if (response != null) {
                        if (MathUtils.getBoolean(response, "success", false)) {
                            // Share ad metrics are tracked only after the server confirms success,
                            // and before the callback runs.
                            AdMetricValues adMetricValues = item.getAdMetricValues();
                            if (adMetricValues != null) {
                                AdTracker.trackShare(adMetricValues.getShare(), null, false, false);
                            }
                            callback.onSuccess(response);
                        } else {
                            callback.onFailure(MathUtils.getString(response, "errormessage", null));
                        }
                    } else {
                        callback.onFailure("Unexpected null response from flap");
                    }
                } else {
                    callback.onFailure("Unexpected response from flap: " + httpResponse.message());
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onFailure("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        public ShareTask start(ResponseCallback<Map<String, Object>> callback) {
            this.callback = callback;
            execute();
            return this;
        }
    }

    /**
     * like selects the like or unlike endpoint, and both are keyed by the item's activity id.
     */
    public void likeItem(User2 session, boolean like, Section section, FeedItem item, LikeCallback callback) {
        new LikeTask(session, section, item).start(like, callback);
    }

    private class LikeTask extends FlapTask {
        boolean like;
        LikeCallback callback;
        final FeedItem item;

        LikeTask(User2 session, Section section, FeedItem item) {
            super(session);
            this.item = item;
        }

        @Override
        protected void run() {
            String action = like ? "like" : "unlike";
            String url = buildUrl("/v1/social/" + action, session, "oid", item.getItemActivityId());
            LOG.debug("flap.%s: url=%s", action, url);
            try {
                Response httpResponse = FlipboardManager.getInstance().getNetwork().getHttpClient().newCall(
                        FlipboardManager.getInstance().getNetwork()
                                .newRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build()
                ).execute();
                if (httpResponse.code() == 200) {
                    Map<String, Object> map = FlipmagVariables.fromJson(FlipboardManager.getInstance().getNetwork().readBody(httpResponse), Map.class);
                    if (map != null) {
                        if (MathUtils.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            // When success is false and there is no errormessage, neither callback
                            // method is called.
                            String resultAction = MathUtils.getString(map, "action", null);
                            String errorMessage = MathUtils.getString(map, "errormessage", null);
                            if (errorMessage != null) {
                                // the server asks for a new login to the given service
                                if (resultAction != null && resultAction.equals("relogin")) {
                                    callback.onReloginRequired(MathUtils.getString(map, "service", null), errorMessage);
                                } else {
                                    callback.onFailure(MathUtils.getString(map, "errormessage", null));
                                }
                            }
                        }
                    } else {
                        callback.onFailure("Unexpected null response from flap");
                    }
                } else {
                    callback.onFailure("Unexpected response from flap: " + httpResponse.message());
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onFailure("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        public LikeTask start(boolean like, LikeCallback callback) {
            this.like = like;
            this.callback = callback;
            execute();
            return this;
        }
    }

    /**
     * The email addresses are hashed before sending, and the current user from FlipboardManager
     * serves as the session.
     */
    public void fetchSuggestedFollowsFromEmail(String userId, List<String> emailList, String service, ResponseCallback<Map<String, Object>> callback) {
        FollowListTask task = new FollowListTask(FlipboardManager.getInstance().getCurrentUser());
        task.startFromEmail(userId, emailList, service, callback);
    }

    /**
     * An empty service_username leaves the service as "flipboard"; the page key and staff-picks
     * flag pass through unchanged.
     */
    public void fetchFollowList(String userId, String pageKey, FollowSuggestionType type, boolean staffPicks, String service_username, ResponseCallback<Map<String, Object>> callback) {
        FollowListTask followListTask = new FollowListTask(FlipboardManager.getInstance().getCurrentUser());
        followListTask.start(userId, pageKey, type, staffPicks, service_username, callback);
    }

    /**
     * Each type carries the endpoint path that FollowListTask requests.
     */
    public enum FollowSuggestionType {
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");
        public String endpoint;

        FollowSuggestionType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * type must be set before run, because its endpoint is read there; both start methods set it.
     */
    private class FollowListTask extends FlapTask {
        public FollowSuggestionType type;
        public List<String> friendNames;
        public String userId;
        public String service = "flipboard";
        public boolean showStaffPicks;
        ResponseCallback<Map<String, Object>> callback;
        public String pageKey;

        FollowListTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            List<String> hashedNames = null;
            // Only the email path sets friendNames. Each name is lowercased, has "friend" appended
            // and is hashed with MathUtils.hash; for example, "Name" becomes hash("namefriend").
            if (friendNames != null) {
                hashedNames = new ArrayList<>();
                for (String name : friendNames) {
                    hashedNames.add(MathUtils.hash(name.toLowerCase() + "friend"));
                }
            }
            // A null hashedNames or pageKey drops its pair, while showStaffPicks always appears as
            // true or false.
            String url = buildUrl(type.endpoint, session,
                    "pageKey", pageKey,
                    "service", service, "serviceUserid", userId, "email", hashedNames, "showStaffPicks", showStaffPicks);
            LOG.debug("flap.followList: url=%s", url);
            postForm(callback, url, this);
        }

        void start(String userId, String pageKey, FollowSuggestionType type, boolean staffPicks, String service_username, ResponseCallback<Map<String, Object>> callback) {
            this.userId = userId;
            this.pageKey = pageKey;
            this.type = type;
            this.showStaffPicks = staffPicks;
            if (!MathUtils.isEmpty(service_username)) {
                this.service = service_username;
            }
            this.callback = callback;
            execute();
        }

        void startFromEmail(String userId, List<String> emails, String service, ResponseCallback<Map<String, Object>> callback) {
            this.userId = userId;
            friendNames = emails;
            this.type = FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
            if (!MathUtils.isEmpty(service)) {
                this.service = service;
            }
            this.callback = callback;
            execute();
        }
    }

    public void removeService(User2 session, String serviceName, ResponseCallback<Map<String, Object>> callback) {
        RemoveServiceTask task = new RemoveServiceTask(session);
        task.start(serviceName, callback);
    }

    public void markRead(User2 session, String sectionId, String service, Collection<FeedItem> items, ResponseCallback<Map<String, Object>> callback) {
        // An empty collection sends nothing and never calls the callback; a null collection throws
        // on size().
        if (items.size() > 0) {
            MarkReadTask task = new MarkReadTask(session);
            task.markRead(sectionId, service, items, callback);
        }
    }

    public void markUnread(User2 session, String sectionId, Collection<FeedItem> items, ResponseCallback<Map<String, Object>> callback) {
        if (items.size() > 0) {
            MarkReadTask task = new MarkReadTask(session);
            task.markUnread(sectionId, items, callback);
        }
    }

    /**
     * action selects /v1/social/read or /v1/social/unread. markUnread leaves service null, which
     * drops it from the URL.
     */
    private class MarkReadTask extends FlapTask {

        String sectionId;
        String service;
        Collection<FeedItem> items;
        String action;
        ResponseCallback<Map<String, Object>> callback;

        MarkReadTask(User2 session) {
            super(session);
        }

        @Override
        protected void run() {
            // The oids are sent in the form body
            String url = buildUrl("/v1/social/" + action, session, "sectionid", sectionId, "service", service);
            // Builds the body as "oid=x&oid=y" with no leading "&", because it is the whole form
            // body rather than a query suffix.
            StringBuilder paramsBuffer = new StringBuilder();
            if (items != null) {
                for (FeedItem item : items) {
                    if (paramsBuffer.length() > 0) {
                        paramsBuffer.append("&");
                    }
                    paramsBuffer.append("oid");
                    paramsBuffer.append("=");
                    paramsBuffer.append(UrlEncoder.encode(item.getId()));
                }
            }
            String params = paramsBuffer.toString();
            LOG.debug("flap.%s: url=%s?%s", action, url, params);
            try {
                Response response = FlipboardManager.getInstance().getNetwork().getHttpClient().newCall(
                        FlipboardManager.getInstance().getNetwork()
                                .newRequestBuilder()
                                .url(url)
                                .post(RequestBody.create(
                                        params.getBytes(),
                                        MediaType.get("application/x-www-form-urlencoded;charset=UTF-8")
                                ))
                                .build()
                ).execute();

                Map<String, Object> map;
                if (response.code() == 200) {
                    map = FlipmagVariables.fromJson(FlipboardManager.getInstance().getNetwork().readBody(response), Map.class);
                    if (map != null) {
                        boolean success = MathUtils.getBoolean(map, "success", false);
                        if (success) {
                            callback.onSuccess(map);
                        } else {
                            callback.onFailure(MathUtils.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onFailure("Unexpected null response from flap");
                    }
                } else {
                    callback.onFailure("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                // The failure message here is only the exception's own message, which may be null.
                callback.onFailure(e.getMessage());
            } finally {
                callback = null;
            }
        }


        public void markRead(String sectionId, String service, Collection<FeedItem> items, ResponseCallback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            execute();
        }

        public void markUnread(String sectionId, Collection<FeedItem> items, ResponseCallback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            execute();
        }
    }

    /** The API of the boards: the app's {@link ContentApi}. */
    public ContentApi getBoardApi() {
        return FlipboardManager.getInstance().getFlapClient().getClient();
    }

    /**
     * Alias that returns the same value as getBoardApi.
     */
    public ContentApi client() {
        return getBoardApi();
    }

    /**
     * Alias that returns the same value as getBoardApi.
     */
    public ContentApi getClient() {
        return getBoardApi();
    }

    /** The user's boards, read from the server (which updates the board sections of the user). */
    public Observable<BoardsResponse> boardsObservable() {
        return FlipboardManager.getInstance().getFlapClient().fetchAllBoards();
    }

    /**
     * Alias for boardsObservable.
     */
    public Observable<BoardsResponse> getBoards() {
        return boardsObservable();
    }

    /**
     * Alias for boardsObservable.
     */
    public Observable<BoardsResponse> getUserBoards() {
        return boardsObservable();
    }

    /** The short link and the permalink to share the section; see {@link FlipboardApiService#createSectionLink}. */
    public Observable<kotlin.Pair<String, String>> fetchShareLinks(FlipboardActivity activity, String sectionId, String title, String imageUrl, boolean invite, String rootTopicId) {
        return FlipboardManager.getInstance().getFlapClient().createSectionLink(activity, sectionId, title, imageUrl, invite, rootTopicId);
    }

    /**
     * Joins key, language, locale and app version with "-". For example, "home" with "en" and
     * "en_US" gives "home-en-en_US-" followed by the version, so a change in any of them produces
     * a new key.
     */
    public String buildCacheKey(String key) {
        String locale = LocaleManager.getCurrentLocale();
        String currentLanguage = Locale.getDefault().getLanguage();
        return key +
                "-" +
                currentLanguage +
                "-" +
                locale +
                "-" +
                FlipboardManager.getInstance().getDeviceInfo().getAppVersion();
    }
}
