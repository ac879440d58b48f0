/*
 * Emptiness test in which whitespace-only text also counts as empty.
 */
package util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
