package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows an item on a flipping section page (the ad views, the tiles, the storyboard's pages). A Java
 * interface, as its implementors name their parameters and the item nullable or not.
 */
public interface AdItemHost {
    void bind(Section parentSection, Section section, FeedItem item);

    FeedItem getItem();

    View getView();

    void setClickListener(int viewId, View.OnClickListener onClickListener);

    boolean canScroll(int offset);

    default boolean setActive(boolean active) {
        return active;
    }

    default boolean isFullBleed() {
        return false;
    }

    /** Whether the view animates itself as its page flips in. */
    default boolean hasCustomAnimation() {
        return false;
    }
}
