/*
 * Holds two int identifier constants for other code to read.
 */
package app.resources;

public final class BoolResourceIds {
    /**
     * As a compile-time constant it is inlined into callers, so changing it needs them recompiled.
     */
    public static final int boolIdFirst = 2131034120;
    public static final int boolIdSecond = 2131034121;
}
