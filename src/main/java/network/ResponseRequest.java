package network;

import errors.ApiException;
import errors.ErrorCode;
import http.HttpBody;
import http.HttpResponse;

/** Fails on an error status that no request closer to the service has named: 401 is a bad token, other 4xx can't be retried. */
public class ResponseRequest implements Request {
    private final Request request;

    public ResponseRequest(Request request) {
        this.request = request;
    }

    @Override
    public HttpResponse send(HttpBody body) {
        HttpResponse response = request.send(body);
        if (response.status == 401) throw new ApiException(ErrorCode.INVALID_AUTH_TOKEN, response.body);
        if (response.status >= 500) throw new ApiException(ErrorCode.SERVER_ERROR, response.body);
        if (response.status >= 400) throw new ApiException(ErrorCode.NON_RETRIABLE, response.body);
        return response;
    }
}
