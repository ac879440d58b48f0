package flipboard.model;

import json.SerializableBase;

/**
 * A local edition of the content guide; {@code currentEdition} marks the one the reader is in.
 */
public class ConfigEdition extends SerializableBase {
    public String id;
    public String displayName;
    public String language;
    public String locale;
    public boolean currentEdition;
}
