package ads

import android.util.Log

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

    fun impressionOccurred() = record("impression")

    fun end() {
        record("end")
        isActive = false
    }

    companion object {
        const val TAG = "open measurement"
    }
}
