// Stand-in for Flipboard's GoldenGate (the JavaScript bridge library, not served by any registry), under the renamed
// name the app calls: a_2 is its Callback, which a bridge method is given to receive the value that the page's
// JavaScript returns.
package com.flipboard.goldengate;

public interface a_2<T> {
    /** The value that the page returned. */
    void onResult(T result);
}
