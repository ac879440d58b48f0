package flipboard.model;

import json.SerializableBase;

/**
 * A cookie that the server gives for a service account, set in the web views for its domain.
 */
public class Cookie extends SerializableBase {
    public String name;
    public String value;
    public String domain;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }
}
