// Stand-in for the loader of the app's protected native code (np.dcc.protect, not served here): like the
// real loader it loads the native library that holds the bodies of the classes whose members are `external`,
// then registers them; the library is not part of this tree, so loading it fails as on a device without it.
package np.dcc.protect;

public final class EntryPoint {
    private EntryPoint() {
    }

    /** Loads the native library and binds the native members of the class with the given index. */
    public static void stub(int classIndex) {
        System.loadLibrary("dcc");
    }
}
