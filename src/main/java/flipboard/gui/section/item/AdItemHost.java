package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows an item on a flipping section page (the ad views, the tiles, the storyboard's pages, the
 * section's cover). A Java interface, as its implementors name their parameters and the item nullable or not. Its
 * implementors bind, take click listeners and tell their scrolling under several names (bind or bindSection,
 * setClickListener, setActionClickListener or setItemClickListener, canScroll, canScrollTo or canScrollItem): each
 * overrides one of each set.
 */
public interface AdItemHost {
    default void bind(Section parentSection, Section section, FeedItem item) {
        bindSection(parentSection, section, item);
    }

    default void bindSection(Section parentSection, Section section, FeedItem item) {
        bind(parentSection, section, item);
    }

    FeedItem getItem();

    View getView();

    default void setClickListener(int viewId, View.OnClickListener onClickListener) {
        setActionClickListener(viewId, onClickListener);
    }

    default void setActionClickListener(int viewId, View.OnClickListener onClickListener) {
        setItemClickListener(viewId, onClickListener);
    }

    default void setItemClickListener(int viewId, View.OnClickListener onClickListener) {
        setClickListener(viewId, onClickListener);
    }

    default boolean canScroll(int offset) {
        return canScrollTo(offset);
    }

    default boolean canScrollTo(int offset) {
        return canScrollItem(offset);
    }

    default boolean canScrollItem(int offset) {
        return canScroll(offset);
    }

    default boolean setActive(boolean active) {
        return active;
    }

    /** A full-bleed view at the top of its page lies under the page's header, [offset] px high. */
    default void setHeaderOffset(int offset) {
    }

    default boolean isFullBleed() {
        return false;
    }

    /** Whether the view animates itself as its page flips in. */
    default boolean hasCustomAnimation() {
        return false;
    }
}
