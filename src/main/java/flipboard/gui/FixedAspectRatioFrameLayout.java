/*
 * Sizes itself so width over height equals aspectRatio within the incoming bounds and optional
 * maximum width and height, then measures its children with both dimensions exact.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.resources.StyleableRes;

/**
 * A FrameLayout that resizes itself to match a specified aspect ratio.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {
    /**
     * Width divided by height, so 1 is square. Writing the field directly skips the relayout that
     * setAspectRatio requests.
     */
    public float aspectRatio = 1;

    /**
     * -1 means no maximum; the XML value replaces it.
     */
    private int maxHeight = -1;
    private int maxWidth = -1;

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        readAttributes(attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableRes.FixedAspectRatioFrameLayout);
        // With base and pbase both 1 the fraction is returned as written, and 1 is the default.
        aspectRatio = a.getFraction(StyleableRes.FixedAspectRatioFrameLayout_aspectRatio, 1, 1, 1);
        maxHeight = a.getDimensionPixelSize(StyleableRes.FixedAspectRatioFrameLayout_maxHeight, -1);
        maxWidth = a.getDimensionPixelSize(StyleableRes.FixedAspectRatioFrameLayout_maxWidth, -1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A maximum applies when the offered size is larger or the parent gave no limit.
        if (maxWidth > -1) {
            if (width > maxWidth || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                width = maxWidth;
            }
        }
        if (maxHeight > -1) {
            if (height > maxHeight || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                height = maxHeight;
            }
        }

        // With both sizes positive, the side too long for the ratio shrinks: ratio 1.5 in 300x300
        // gives height 200, and in 300x100 gives width 150. With only one side positive the other
        // is derived from it; with neither, both stay as they are.
        if (width > 0) {
            if (height <= 0) {
                height = (int) (width / aspectRatio);
            } else {
                if (aspectRatio > width / (float) height) {
                    height = (int) (width / aspectRatio);
                } else if (aspectRatio < width / (float) height) {
                    width = (int) (height * aspectRatio);
                }
            }
        } else if (height > 0) {
            width = (int) (height * aspectRatio);
        }

        // Both specs are EXACTLY even when the parent offered AT_MOST or UNSPECIFIED, so children
        // are laid out in the computed size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Layout is requested only when the ratio actually changes.
     */
    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }
}
