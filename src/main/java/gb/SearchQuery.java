package gb;

/** What the user searches the FAQs for. */
public class SearchQuery {
    public final String text;

    public SearchQuery(String text) {
        this.text = text;
    }
}
