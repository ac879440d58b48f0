/*
 * Text view that applies the app font at construction and can recolour tintable spans in place.
 * The typeface is picked from the custom fontStyle attribute or, failing that, from the android
 * textStyle value, and is left alone in the layout editor; setText refreshes spans when the new
 * text carries any.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import util.DisplayUtils;

import flipboard.service.FlipboardManager;

import app.resources.ColorRes;
import app.resources.StyleableRes;
import app.ui.ToastHelper2;

public class FLTextView extends androidx.appcompat.widget.AppCompatTextView implements FLTextIntf {
    public FLTextView(Context context) {
        super(context);
        // Without attributes the default typeface is used and the paint font step is skipped.
        setTypeface(FlipboardManager.getInstance().getDefaultTypeface());
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTextStyle(attrs);
        if (!isInEditMode())
            DisplayUtils.applyFontToPaint(context, getPaint());
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTextStyle(attrs);
        if (!isInEditMode())
            DisplayUtils.applyFontToPaint(context, getPaint());
    }

    /**
     * Same choice as in the search field: fontStyle wins, otherwise either checked raw textStyle
     * value gives bold and anything else normal.
     */
    private void applyTextStyle(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableRes.FLTextView);
        String fontStyle = a.getString(StyleableRes.FLTextView_fontStyle);
        // Recycled right away, since the string is already copied out and only attrs is read
        // below.
        a.recycle();
        if (fontStyle == null) {
            String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                fontStyle = "bold";
            } else {
                fontStyle = "normal";
            }
        }

        if (!isInEditMode())
            setTypeface(FlipboardManager.getInstance().getTypeface(fontStyle));
    }

    public void setTextSizeCompat(int unit, int size) {
        super.setTextSize(unit, size);
    }

    // Updates the colors of tintable spans in place without re-spanning the text
    public void updateSpanColors(boolean selected) {
        // The colour is resolved once from the selected flag and shared by all spans.
        int color = androidx.core.content.ContextCompat.getColor(getContext(), selected ? ColorRes.colorSelected : ColorRes.colorDefault);

        final CharSequence text = getText();
        if (text instanceof Spanned) {
            final Spanned spanned = (Spanned) text;
            final int length = spanned.length();
            final ToastHelper2.TintableSpan[] spans = spanned.getSpans(0, length, ToastHelper2.TintableSpan.class);
            if (spans.length != 0) {
                for (ToastHelper2.TintableSpan span : spans)
                    span.setColor(color);
                // Spans only change a colour field, so a redraw is posted instead of setting the
                // text again; with no tintable spans nothing is redrawn.
                postInvalidate();
            }
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // A span of any type triggers the refresh, and it runs before super.setText, while the
        // view still holds its previous text.
        if (text instanceof  Spanned && ((Spanned) text).getSpans(0, text.length(), Object.class).length > 0) {
            ToastHelper2.refreshSpans(this);
        }
        super.setText(text, type);
    }
}
