package com.rallelio.sdk.internal.bridge;

import java.util.Map;

/** The values that the SDK's scripts may read, by key (the {{key}} tokens of a script). */
public class SecureBridgeContext {

    private final Map<String, String> values;

    public SecureBridgeContext(Map<String, String> values) {
        this.values = values;
    }

    public String getValue(String key) {
        return values.get(key);
    }
}
