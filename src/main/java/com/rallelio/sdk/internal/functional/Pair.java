/*
 * Final fields read directly; EventTracker takes first as a property key and second as its value.
 */
package com.rallelio.sdk.internal.functional;

/** Two values together. */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
