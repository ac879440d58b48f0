/*
 * Null, empty and whitespace-only strings all count as empty.
 */
package common;

public final class StringChecks {
    private StringChecks() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
