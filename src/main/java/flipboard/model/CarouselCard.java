package flipboard.model;

import java.util.List;

/**
 * The spotlight carousel at the top of explore: the promoted sections, shown by their bricks.
 */
public class CarouselCard extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return 5;
    }
}
