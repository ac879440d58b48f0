package flipboard.model;

import json.SerializableBase;

/**
 * A section listed in the content guide or a section list.
 */
public class ContentDrawerListItemSection extends SerializableBase {
    public Object remoteid;
    public String service;
    public String title;
    public String sectionTitle;
    public String description;
    public String imageURL;
    public boolean _private;
    public boolean enumerated;
}
