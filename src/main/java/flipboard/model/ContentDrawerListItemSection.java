package flipboard.model;

/**
 * A section listed in the content guide or a section list.
 */
public class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    public Object remoteid;
    public String service;
    public String sectionTitle;
    public String imageURL;
    public boolean _private;
    public boolean enumerated;

    @Override
    public int getItemType() {
        return 4;
    }
}
