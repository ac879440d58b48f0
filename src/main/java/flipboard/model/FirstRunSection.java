package flipboard.model;

import json.SerializableBase;

/**
 * A section offered to new readers when they first start the app.
 */
public class FirstRunSection extends SerializableBase {
    public String remoteid;
    public String feedType;
    public String title;
    public String imageURL;
}
