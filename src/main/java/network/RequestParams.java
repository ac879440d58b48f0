package network;

import java.util.HashMap;
import java.util.Map;

import account.ParamsSource;

public final class RequestParams {
    private RequestParams() {
    }

    /** The parameters that every request of the user [source] carries. */
    public static Map<String, String> create(ParamsSource source) {
        Map<String, String> params = new HashMap<>();
        params.put("profile_id", source.getProfileId());
        return params;
    }
}
