package flipboard.model;

import java.util.List;

import json.SerializableBase;

/**
 * A section listed in the content guide or a section list.
 */
public class ContentDrawerListItemSection extends SerializableBase implements ContentDrawerListItem {
    public Object remoteid;
    public String service;
    public String title;
    public String sectionTitle;
    public String description;
    public String imageURL;
    public boolean _private;
    public boolean enumerated;
    public List<ContentDrawerListItem> children;

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return children;
    }

    /** A row that opens a list of its own. */
    @Override
    public boolean isFolder() {
        return getChildren() != null;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
