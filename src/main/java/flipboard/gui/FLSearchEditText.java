/*
 * Implements a search field that shows a clear icon at its end while it holds text and empties the
 * field when that icon is tapped. Construction reads font and icon options from XML, adds a text
 * watcher that calls updateClearIcon on each change, and registers the view as its own touch
 * listener. Because setOnTouchListener is overridden to store the caller's listener instead,
 * onTouch sees each event first and then forwards it. The icon drawables are loaded on first
 * display and cached, and a released back key seen before the IME is reported to an optional
 * listener.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import androidx.core.content.res.ResourcesCompat;

import util.DisplayUtils;

import flipboard.service.FlipboardManager;

import app.resources.DrawableResourceIds;
import app.resources.StringRes;
import app.resources.StyleableRes;

public class FLSearchEditText extends AppCompatEditText implements FLTextView2, View.OnTouchListener {
    /** The default drawable to show at the end of the text field */
    private Drawable normalClearIcon;

    /** The drawable to show at the end of the text field when pressed */
    private Drawable pressedClearIcon;

    /**
     * 11dp in pixels, computed once per instance; it is both the gap between text and icon and
     * extra vertical slack in the tap area checked by onTouch.
     */
    private final int iconPadding = DisplayUtils.dpToPx(11, getContext());
    /**
     * Set by readTextStyle and must be known before the first updateCompoundDrawables call,
     * because the icons are loaded only once and never reloaded.
     */
    private boolean useDarkIcon;

    /**
     * When false, updateClearIcon does nothing, so the icon never appears.
     */
    private boolean showClearButton;

    public interface KeyboardCloseListener {
        void onKeyboardClose();
    }

    private KeyboardCloseListener keyboardCloseListener;

    public void setKeyBoardCloseListener(KeyboardCloseListener keyboardCloseListener) {
        this.keyboardCloseListener = keyboardCloseListener;
    }

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Puts the normal or pressed icon in the end slot and keeps the start, top and bottom
     * drawables. Both icons get square bounds from the normal icon's intrinsic height, e.g. 48 px
     * gives 48x48 for both, so swapping them never shifts the text. setCompoundDrawables uses
     * these bounds as they are.
     */
    private void updateCompoundDrawables(boolean isPressed) {
        Resources res = getResources();

        if (normalClearIcon == null) {
            normalClearIcon = ResourcesCompat.getDrawable(res,
                                                useDarkIcon ? DrawableResourceIds.clearIconDark : DrawableResourceIds.clearIcon,
                                                null);
            int size = normalClearIcon.getIntrinsicHeight();
            normalClearIcon.setBounds(0, 0, size, size);
            pressedClearIcon = ResourcesCompat.getDrawable(res,
                                                  useDarkIcon ? DrawableResourceIds.clearIconDarkPressed : DrawableResourceIds.clearIconPressed,
                                                  null);
            pressedClearIcon.setBounds(0, 0, size, size);
        }

        setCompoundDrawablePadding(iconPadding);

        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], isPressed ? pressedClearIcon : normalClearIcon, drawables[3]);
    }

    private void init(Context context, AttributeSet attrs) {
        DisplayUtils.applyFontToPaint(context, getPaint());

        // readTextStyle is where useDarkIcon and showClearButton are read, so without attrs both
        // stay false and no clear icon is shown.
        if (attrs != null)
            readTextStyle(context, attrs);

        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }
        });

        // Calls the super method directly because the override below only stores a listener; this
        // is how onTouch receives touch events.
        super.setOnTouchListener(this);

        // Covers text already set from XML, since the watcher was added after the super
        // constructor set it.
        updateClearIcon();

        // Only when no IME action id came from XML does the keyboard action get the search label
        // and the search action.
        if (getImeActionId() == 0)
            setImeActionLabel(getResources().getString(StringRes.search), EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * The custom fontStyle attribute wins; otherwise the android textStyle value decides, with
     * either of the two raw values checked below giving bold and anything else, including no
     * value, giving normal.
     */
    private void readTextStyle(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.FLTextView);
        String fontStyle = a.getString(StyleableRes.FLTextView_fontStyle);

        if (fontStyle == null) {
            if (attrs != null) {
                String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                    fontStyle = "bold";
                } else {
                    fontStyle = "normal";
                }
            } else {
                fontStyle = "normal";
            }
        }

        // Skipped in the layout editor preview; the typeface comes from the shared manager
        // instance.
        if (!isInEditMode())
            setTypeface(FlipboardManager.getInstance().getTypeface(fontStyle));
        a.recycle();
        // A second read for this view's own attributes; both flags default to false.
        a = context.obtainStyledAttributes(attrs, StyleableRes.FLSearchEditText);
        useDarkIcon = a.getBoolean(StyleableRes.FLSearchEditText_useDarkIcon, false);
        showClearButton = a.getBoolean(StyleableRes.FLSearchEditText_showClearButton, false);
        a.recycle();
    }

    private void hideClearIcon() {
        //Hide the cross icon
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
    }

    /**
     * Hides the icon for empty text and shows the normal one otherwise; runs on every text change
     * through the watcher.
     */
    void updateClearIcon() {
        if (showClearButton) {
            if (getText().toString().equals("")) {
                hideClearIcon();
            } else {
                updateCompoundDrawables(false);
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of the back key is reported, so one press notifies once; the event
        // still goes to super whatever the listener does.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (keyboardCloseListener != null)
                keyboardCloseListener.onKeyboardClose();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /*
     * Detect clicks on the clear button
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Index 2 is the end drawable; it is null while the icon is hidden, which makes the hit
        // test fail.
        final Drawable x = getCompoundDrawables()[2];

        // A press on the clear button shows its pressed state, any other action clears the text
        if (x != null && event.getX() > getWidth() - getPaddingRight() - normalClearIcon.getIntrinsicWidth() &&
                event.getY() > (getHeight() - normalClearIcon.getIntrinsicHeight() - iconPadding) / 2 &&
                event.getY() < (getHeight() + normalClearIcon.getIntrinsicHeight() + iconPadding) / 2) {
            // The hit band is the icon width from the right padding edge and, vertically, icon
            // height plus iconPadding centred on the view, e.g. height 120, icon 48, padding 22
            // gives Y between 25 and 95. Down shows the pressed icon; any other action in the band
            // clears the text, and the watcher then hides the icon.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                updateCompoundDrawables(true);
            } else {
                setText("");
            }
        }

        // Call the custom touch handler if it exists.
        return null != touchListener && touchListener.onTouch(v, event);
    }

    /** The wrapped onTouch listener. */
    private View.OnTouchListener touchListener;

    /**
     * Stores the listener instead of installing it, so this view stays the real touch listener;
     * the stored listener's result decides whether the event is consumed.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener onTouch) {
        touchListener = onTouch;
    }
}
