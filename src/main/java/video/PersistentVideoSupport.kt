package video

import android.os.Build

object PersistentVideoSupport {
    /** Persistent (floating) video ads play in a view kept above the feed, which needs Android 7 or newer. */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
