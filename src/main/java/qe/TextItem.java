package qe;

/** A row of text, given as a string resource or, without one, as text. */
public class TextItem {
    private final int resId;
    private final String text;

    public TextItem(int resId, String text) {
        this.resId = resId;
        this.text = text;
    }

    public int getResId() {
        return resId;
    }

    public String getText() {
        return text;
    }
}
