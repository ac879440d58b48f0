/*
 * Adds signing parameters to the form, then sends it through the wrapped request: the token when
 * there is one, the path as uri, the timestamp, and the platform id. These are put into the
 * caller's own params map, which must be mutable. Same-named entries are replaced.
 */
package network;

import core.AppContext;
import http.HttpBody;
import http.HttpResponse;

/** Adds the session's token, with the path and time it is signed for. */
public class AuthRequest implements Request {
    private final Request request;
    private final AppContext appContext;
    private final String token;
    private final String path;
    private final String timestamp;

    public AuthRequest(Request request, AppContext appContext, String token, String path, String timestamp) {
        this.request = request;
        this.appContext = appContext;
        this.token = token;
        this.path = path;
        this.timestamp = timestamp;
    }

    @Override
    public HttpResponse send(HttpBody body) {
        // A null or empty token adds no token entry, so the request goes out without one.
        if (token != null && !token.isEmpty()) body.params.put("token", token);
        body.params.put("uri", path);
        body.params.put("timestamp", timestamp);
        body.params.put("platform_id", appContext.getPlatformId());
        return request.send(body);
    }
}
