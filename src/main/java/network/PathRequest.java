/*
 * Encodes the body's parameters as a UTF-8 form and POSTs it over HttpURLConnection with the
 * body's headers. It then reads the status and the response text into an HttpResponse. Error
 * statuses are returned here, not thrown.
 */
package network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import conversation.message.ConversationContext;
import core.AppContext;
import http.HttpBody;
import http.HttpResponse;

/** Posts the form to [path] under the service's address; a connection failure is an UncheckedIOException. */
public class PathRequest implements Request {
    private final String path;
    private final ConversationContext conversation;
    private final AppContext appContext;

    public PathRequest(String path, ConversationContext conversation, AppContext appContext) {
        this.path = path;
        this.conversation = conversation;
        this.appContext = appContext;
    }

    @Override
    public HttpResponse send(HttpBody body) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : body.params.entrySet()) {
            // '&' goes before every pair but the first, so an empty params map sends an empty
            // body.
            if (form.length() > 0) form.append('&');
            // A null value is sent as an empty one, so {a=1, b=null} becomes "a=1&b=" (pairs
            // follow the map's iteration order).
            form.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), StandardCharsets.UTF_8));
        }
        try {
            // The base URL and path are joined as they are, with no separator added.
            HttpURLConnection connection = (HttpURLConnection) new URL(appContext.getBaseUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Headers are set after Content-Type, so a body header of that name replaces the form
            // type.
            for (Map.Entry<String, String> header : body.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The stream is closed before the status is read, so the whole form is written first.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // getInputStream throws for statuses of 400 and above, so those bodies come from the
            // error stream, which can be null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // With no stream, the response body is an empty string.
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(bytes);
                }
            }
            return new HttpResponse(status, bytes.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Failures from URL, connect, write or read all surface unchecked, since send declares
            // no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
