// Stand-in for Flipboard's GoldenGate (the JavaScript bridge library, not served by any registry), under the renamed
// name the app calls: d_2 is its JsonSerializer, which turns the values that pass the bridge into JSON and back.
package com.flipboard.goldengate;

public interface d_2 {
    /** The value of type [tClass] that the JSON [s] holds. */
    <T> T a(String s, Class<T> tClass);

    /** [t] as JSON. */
    <T> String b(T t);
}
