/*
 * Decorates another Request: passes the body through unchanged, then logs the body's "uri"
 * parameter and the response status at debug level.
 */
package network;

import android.util.Log;

import http.HttpBody;
import http.HttpResponse;

public class LoggingRequest implements Request {
    private final Request request;

    public LoggingRequest(Request request) {
        this.request = request;
    }

    @Override
    public HttpResponse send(HttpBody body) {
        HttpResponse response = request.send(body);
        // Nothing is logged when the inner send throws.
        Log.d("Support", "request " + body.params.get("uri") + ": " + response.status);
        return response;
    }
}
