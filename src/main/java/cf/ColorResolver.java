package cf;

import android.content.Context;

import util.ViewUtils;

/** The colour of a theme attribute. */
public final class ColorResolver {
    private ColorResolver() {
    }

    public static int resolve(Context context, int attr) {
        return ViewUtils.getColor(context, attr);
    }
}
