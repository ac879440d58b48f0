/*
 * The status code and text body of one HTTP response.
 */
package http;

public class HttpResponse {
    public final int status;
    public final String body;

    public HttpResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
