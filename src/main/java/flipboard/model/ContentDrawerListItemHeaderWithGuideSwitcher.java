package flipboard.model;

/**
 * The header of the content guide's "new" group, with the switch to another edition.
 */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemHeader {
    public final GuideSwitch guideSwitch;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitch) {
        super(guideSwitch.title, guideSwitch.description);
        this.guideSwitch = guideSwitch;
    }

    @Override
    public int getItemType() {
        return 2;
    }
}
