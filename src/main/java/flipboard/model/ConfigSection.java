package flipboard.model;

/**
 * A section of the content guide.
 */
public class ConfigSection extends ContentDrawerListItemSection {
    public String feedType;
}
