/*
 * Immutable pair of a tag's id and its display title, both set once in the constructor.
 */
package ae;

/** A tag of the support FAQs. */
public class TagItem {
    private final String id;
    private final String title;

    public TagItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
