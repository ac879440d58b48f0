package flipboard.model;

import java.util.List;

/**
 * A row of the content guide or of a section list: a section, or a folder of them.
 */
public interface ContentDrawerListItem {
    boolean isDisabled();

    boolean hideImageURL();

    List<ContentDrawerListItem> getChildren();

    boolean isFolder();

    int getItemType();
}
