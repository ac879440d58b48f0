package flipboard.model;

/**
 * A header between the groups of a content guide list.
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {

    public ContentDrawerListItemHeader(String title, String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
