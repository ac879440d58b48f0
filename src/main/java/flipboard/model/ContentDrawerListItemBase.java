/*
 * Gives content guide entries a title, a description and children, and by default makes each entry
 * enabled, shows its image, and counts it as a folder exactly when it has children.
 */
package flipboard.model;

import java.util.List;

import json.SerializableBase;

/**
 * The fields that the entries of the content guide's lists share.
 */
public abstract class ContentDrawerListItemBase extends SerializableBase implements ContentDrawerListItem {
    public String title;
    public String description;
    public List<ContentDrawerListItem> children;

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return children;
    }

    public boolean isDisabled() {
        return false;
    }

    public boolean hideImageURL() {
        return false;
    }

    /**
     * Goes through getChildren(), so ConfigFolder, which returns its sections, counts as a folder
     * whenever that list is non-null, even when it is empty.
     */
    public boolean isFolder() {
        return getChildren() != null;
    }
}
