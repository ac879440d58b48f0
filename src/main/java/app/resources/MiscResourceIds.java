/*
 * Holds a second, separate group of two int identifier constants.
 */
package app.resources;

public final class MiscResourceIds {
    /**
     * Inlined at compile time like any static final int, so callers keep the old value until
     * rebuilt.
     */
    public static final int miscIdFirst = 2131427371;
    public static final int miscIdSecond = 2131427372;
}
