package info

import flipboard.service.FlipboardManager

/** Reads the build's info off the main thread. */
object AppInfoLoader {
    /** Reads the build info in the background, then runs [onLoaded] on the main thread. */
    @JvmStatic
    fun load(onLoaded: () -> Unit) {
        val mgr = FlipboardManager.instance
        mgr.postToBackground {
            mgr.buildInfo()
            mgr.runOnMainThread(onLoaded)
        }
    }
}
