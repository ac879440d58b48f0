package network;

import java.io.UncheckedIOException;

import errors.ApiException;
import errors.ErrorCode;
import http.HttpBody;
import http.HttpResponse;

/** The outermost request: a connection failure that nothing retried reaches the caller as an ApiException. */
public class HttpRequest implements Request {
    private final Request request;

    public HttpRequest(Request request) {
        this.request = request;
    }

    @Override
    public HttpResponse send(HttpBody body) {
        try {
            return request.send(body);
        } catch (UncheckedIOException e) {
            throw new ApiException(ErrorCode.NETWORK, e.getMessage());
        }
    }
}
