package app.ui

import android.app.ActivityManager
import androidx.core.content.ContextCompat
import flipboard.service.FlipboardManager

/**
 * Whether this device plays video ads.
 */
object VideoSupport {
    /** Video is left out on low-memory devices. */
    @JvmStatic
    fun isVideoEnabled(): Boolean {
        val activityManager = ContextCompat.getSystemService(FlipboardManager.instance.appContext, ActivityManager::class.java)
        return activityManager?.isLowRamDevice != true
    }
}
