package network;

import java.io.UncheckedIOException;

import core.AppContext;
import errors.ApiException;
import errors.ErrorCode;
import http.HttpBody;
import http.HttpResponse;

/** Sends again, up to 3 times in all, when the connection fails or the server answers with an error of its own (5xx). */
public class RetryRequest implements Request {
    private static final int ATTEMPTS = 3;
    private final Request request;
    private final AppContext appContext;

    public RetryRequest(Request request, AppContext appContext) {
        this.request = request;
        this.appContext = appContext;
    }

    @Override
    public HttpResponse send(HttpBody body) {
        for (int attempt = 1; ; attempt++) {
            try {
                HttpResponse response = request.send(body);
                if (response.status < 500 || attempt == ATTEMPTS) return response;
            } catch (UncheckedIOException e) {
                if (attempt == ATTEMPTS) throw new ApiException(ErrorCode.NETWORK, e.getMessage());
            }
        }
    }
}
