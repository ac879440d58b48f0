/*
 * Thin wrappers over android.util.Log; verboseFormat runs String.format before logging, so the
 * formatting cost is paid even when verbose logs are filtered out.
 */
package com.rallelio.sdk.internal.util;

import android.util.Log;

/** The SDK's log. */
public final class ButtonLog {
    private ButtonLog() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void verboseFormat(String tag, String format, Object... args) {
        Log.v(tag, String.format(format, args));
    }
}
