package util;

import java.util.ArrayList;
import java.util.List;

public final class Lists {
    private Lists() {
    }

    /** A new list of copies of the items of [list], or null for null. */
    public static <T extends Copyable<T>> List<T> copy(List<T> list) {
        if (list == null) return null;
        List<T> copies = new ArrayList<>(list.size());
        for (T item : list) copies.add(item == null ? null : item.copy());
        return copies;
    }
}
