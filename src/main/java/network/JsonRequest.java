/*
 * Sets the Accept header to application/json, replacing any value already there, then passes the
 * body on.
 */
package network;

import http.HttpBody;
import http.HttpResponse;

/** Asks for the answer in JSON. */
public class JsonRequest implements Request {
    private final Request request;

    public JsonRequest(Request request) {
        this.request = request;
    }

    @Override
    public HttpResponse send(HttpBody body) {
        body.headers.put("Accept", "application/json");
        return request.send(body);
    }
}
