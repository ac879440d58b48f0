package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The sections of a service listed for the reader to pick from.
 */
public class SectionListResult extends FlipboardBaseResponse {
    public String pageKey;
    public List<ContentDrawerListItemSection> items;

    /** The rows of [items]: an item shown inline gives its own items in its place. */
    public static List<ContentDrawerListItem> addInlineChildren(List<SectionListItem> items) {
        List<ContentDrawerListItem> rows = new ArrayList<>(items.size());
        for (SectionListItem item : items) {
            if (item.showInline && item.items != null) {
                rows.addAll(addInlineChildren(item.items));
            } else {
                rows.add(item);
            }
        }
        return rows;
    }
}
