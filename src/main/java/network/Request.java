package network;

import http.HttpBody;
import http.HttpResponse;

/**
 * A request to the support service. The SDK builds one as a chain: the innermost [PathRequest] sends it, and each
 * request around it adds to the body on the way in or checks the response on the way out.
 */
public interface Request {
    HttpResponse send(HttpBody body);
}
