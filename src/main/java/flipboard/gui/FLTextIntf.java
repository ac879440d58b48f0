package flipboard.gui;

/**
 * A text view of the app ({@link FLTextView}) as the pages use it: its text, colour and visibility can be set.
 */
public interface FLTextIntf extends FLTextView2 {
    void setTextColor(int color);

    void setVisibility(int visibility);
}
