/*
 * Model wrapping a single pin string.
 */
package flipboard.model;

import json.SerializableBase;

public class PinWrapper extends SerializableBase {
    public String pin;
}
