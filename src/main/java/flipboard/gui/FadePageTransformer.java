/*
 * Turns page scrolling into a cross-fade: pages stay in place while their opacity tracks their
 * distance from the center.
 */
package flipboard.gui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class FadePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        view.setTranslationX(view.getWidth() * -position);

        if(position <= -1.0F || position >= 1.0F) {
            view.setAlpha(0.0F);
        } else if( position == 0.0F ) {
            view.setAlpha(1.0F);
        } else {
            // Example: position -0.25 gives alpha 0.75.
            view.setAlpha(1.0F - Math.abs(position));
        }
    }
}
