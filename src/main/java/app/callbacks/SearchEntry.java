package app.callbacks;

/** Where a search was started from. */
public class SearchEntry {
    public final String source;

    public SearchEntry(String source) {
        this.source = source;
    }
}
