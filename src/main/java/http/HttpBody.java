package http;

import java.util.LinkedHashMap;
import java.util.Map;

/** The form parameters and headers of a request to the support service. */
public class HttpBody {
    public final Map<String, String> params;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public HttpBody(Map<String, String> params) {
        this.params = params;
    }
}
