package com.rallelio.sdk.internal.bridge;

import java.util.HashMap;
import java.util.Map;

/** The values that the SDK's scripts may read, by key (the {{key}} tokens of a script). */
public class SecureBridgeContext {

    private final Map<String, String> values;

    public SecureBridgeContext(Map<String, String> values) {
        this.values = values;
    }

    /** The values of a browser session: the scripts read them as {{source_token}}, {{hashed_email}} ... */
    public SecureBridgeContext(String sourceToken, String hashedEmail, String hashedIfa, String pubRef,
                               String userIdentifier) {
        this(new HashMap<String, String>());
        values.put("source_token", sourceToken);
        values.put("hashed_email", hashedEmail);
        values.put("hashed_ifa", hashedIfa);
        values.put("pub_ref", pubRef);
        values.put("user_identifier", userIdentifier);
    }

    public String getValue(String key) {
        return values.get(key);
    }
}
