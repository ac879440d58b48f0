package flipboard.model;

import json.SerializableBase;

/**
 * A counted value of a profile, e.g. its followers; {@code value} is already formatted.
 */
public class Metric extends SerializableBase {
    public String type;
    public String value;
    public String displayName;
    // The count itself
    public int raw;

    public Metric() {
    }

    public Metric(String type) {
        this.type = type;
    }

    public int getRaw() {
        return raw;
    }

    public String getValue() {
        return value;
    }
}
