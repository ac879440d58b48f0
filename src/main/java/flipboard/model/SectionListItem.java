/*
 * Drawer list item for a section, built either recursively from a FeedItem tree or from fields set
 * directly. Children come from the FeedItem constructor, which converts each nested item, or
 * lazily from the items list on the first getChildren call. A pageKey also marks the item as a
 * folder.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

public class SectionListItem extends ContentDrawerListItemSection {
    public boolean imageURLHiddenInList;
    public boolean disabled;
    public boolean showInline;
    public String type;
    public boolean _default;
    public String pageKey;

    public List<SectionListItem> items;

    public SectionListItem() {}

    public SectionListItem(FeedItem feedItem) {
        title = feedItem.getTitle();
        remoteid = feedItem.getRemoteid();
        pageKey = feedItem.getPageKey();

        List<FeedItem> items = feedItem.getItems();

        if (items != null) {
            int size = items.size();
            // Each nested FeedItem becomes its own SectionListItem, so the recursion covers the
            // whole tree; a FeedItem with null items leaves children unset.
            children = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                children.add(new SectionListItem(items.get(i)));
            }
        }
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean hideImageURL() {
        return imageURLHiddenInList;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Children that already exist are reused; otherwise they are built from items once and
        // cached, so later changes to items are not reflected.
        if (children == null && items != null) {
            children = SectionListResult.addInlineChildren(items);
        }

        return children;
    }

    @Override
    public boolean isFolder() {
        // An item with a pageKey is treated as a folder even when the inherited check says it is
        // not.
        return super.isFolder() || pageKey != null;
    }

    @Override
    public int getItemType() {
        // Type code 8 identifies this item kind.
        return 8;
    }
}
