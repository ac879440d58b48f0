/*
 * Sets the X-Platform-Id header to the app's platform id, replacing any earlier value under that
 * name, then sends the body through the wrapped request.
 */
package network;

import core.AppContext;
import http.HttpBody;
import http.HttpResponse;

/** Names the app's support platform in the headers. */
public class HeaderRequest implements Request {
    private final Request request;
    private final AppContext appContext;

    public HeaderRequest(Request request, AppContext appContext) {
        this.request = request;
        this.appContext = appContext;
    }

    @Override
    public HttpResponse send(HttpBody body) {
        body.headers.put("X-Platform-Id", appContext.getPlatformId());
        return request.send(body);
    }
}
