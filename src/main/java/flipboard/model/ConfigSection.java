package flipboard.model;

/**
 * A section of the content guide.
 */
public class ConfigSection extends ContentDrawerListItemSection {
    public String feedType;
    /** The header the section is listed under; "" for the bricks at the top. */
    public String subhead;
    public Brick brick;
}
