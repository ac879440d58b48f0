package flipboard.model;

import java.util.List;

/**
 * An entry of the content guide's lists: a header, a section, a folder of sections, a carousel of sections...;
 * {@link #getItemType()} tells which.
 */
public interface ContentDrawerListItem {
    int getItemType();

    List<ContentDrawerListItem> getChildren();
}
