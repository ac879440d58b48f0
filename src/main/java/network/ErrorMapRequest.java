/*
 * Sends the body, and for a status of 400 or more reads the error field of a JSON body. Three
 * known names become ApiExceptions with their codes. Any other error response, including one whose
 * body isn't a JSON object, is returned as it came.
 */
package network;

import org.json.JSONException;
import org.json.JSONObject;

import errors.ApiException;
import errors.ErrorCode;
import http.HttpBody;
import http.HttpResponse;

/** Turns the service's named errors ({"error": "..."} with an error status) into their error codes. */
public class ErrorMapRequest implements Request {
    private final Request request;

    public ErrorMapRequest(Request request) {
        this.request = request;
    }

    @Override
    public HttpResponse send(HttpBody body) {
        HttpResponse response = request.send(body);
        if (response.status >= 400) {
            String error = null;
            try {
                // optString with a null fallback leaves error null when the field is absent, so
                // none of the names match.
                error = new JSONObject(response.body).optString("error", null);
            } catch (JSONException notJson) {
                // no named error
            }
            if ("invalid_token".equals(error)) throw new ApiException(ErrorCode.INVALID_AUTH_TOKEN, error);
            if ("token_missing".equals(error)) throw new ApiException(ErrorCode.AUTH_TOKEN_NOT_PROVIDED, error);
            if ("reopen_expired".equals(error)) throw new ApiException(ErrorCode.CONVERSATION_REOPEN_EXPIRED, error);
        }
        return response;
    }
}
