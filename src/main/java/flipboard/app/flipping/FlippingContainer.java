package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The container of one page of a flipping layout: the {@link PageView} that holds the page's view at its
 * {@code pageIndex}.
 */
public class FlippingContainer extends PageView {

    public FlippingContainer(Context context, FlipPage child, ChildGenerator childGenerator, int index) {
        super(context, child, childGenerator, index);
    }

    /** How the flipping layout draws its hints: the texts and arrows of the first and the last page. */
    public static class FlippingConfig {
        public int textColor;
        public String topTitle;
        public String topSubtitle;
        public Drawable topArrow;
        public Drawable bottomArrow;
        public String bottomTitle;
        public String bottomSubtitle;
        public int textSize;
        public Typeface typeface;
        public boolean showShadow = true;
        public boolean darkTheme;
    }
}
