/*
 * Adds a PendingIntent mutability flag suited to the API level.
 */
package util

import android.app.PendingIntent
import android.os.Build

object PendingIntentFlags {
    /** [flags] plus the mutability flag that Android 12+ requires. */
    @JvmStatic
    fun create(flags: Int, mutable: Boolean): Int = when {
        mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> flags or PendingIntent.FLAG_MUTABLE
        // FLAG_IMMUTABLE exists from API 23; below API 31, mutable needs no flag.
        !mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> flags or PendingIntent.FLAG_IMMUTABLE
        else -> flags
    }
}
