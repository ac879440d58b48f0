package ads

import android.content.Context
import android.util.Log
import android.view.View

/**
 * An open measurement session of one ad: started when created, it records the ad events until [end].
 * The events are logged under the "open measurement" tag.
 */
open class OmSession(private val name: String) {
    var isActive = true
        private set

    protected fun record(event: String) {
        if (isActive) Log.d(TAG, "$name: $event")
    }

    fun start() = record("start")

    fun registerAdView() = record("ad view registered")

    fun impressionOccurred() = record("impression")

    fun end() {
        record("end")
        isActive = false
    }

    companion object {
        const val TAG = "open measurement"

        /** A session for the ad shown in [view], measured by the ad's vendor verification [scripts]. */
        @JvmStatic
        fun create(view: View, context: Context, scripts: List<Map<String, Any>>, isVideo: Boolean = false): OmSession =
            OmSession((if (isVideo) "video ad" else "ad") + " with ${scripts.size} verification scripts")
    }
}
