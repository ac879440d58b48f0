/*
 * Passes an error message and its throwable to android.util.Log at error level.
 */
package common;

import android.util.Log;

/** The support SDK's log. */
public final class SupportLogger {
    private SupportLogger() {
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
