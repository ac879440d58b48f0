package flipboard.model.flapresponse;

import json.SerializableBase;

/**
 * What every response of the Flipboard server has: whether it succeeded, and why not.
 */
public class FlipboardBaseResponse extends SerializableBase {
    public boolean success;
    public String errormessage;
    public int errorcode;
    public long time;
}
