package flipboard.gui;

/**
 * A text view of the app (plain or editable) whose text can be set.
 */
public interface FLTextView2 {
    void setText(CharSequence text);
}
