package flipboard.gui;

import android.content.Context;
import android.widget.ViewAnimator;

/**
 * The base of a flippable page that holds several views and shows one of them at a time (the page itself, or one of
 * the ad pages placed between its sub-pages).
 */
public class FlipPageBase extends ViewAnimator {
    public FlipPageBase(Context context) {
        super(context);
    }
}
