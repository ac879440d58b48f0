package app.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Tracks how an ad view is seen: an impression once it has stayed on screen for a second,
 * and the time it was viewed each time it goes off screen.
 */
class ImpressionTracker(private val listener: ImpressionListener) {

    interface ImpressionListener {
        fun onImpression() {
            fireImpression()
        }

        fun onViewed(viewedTimeMs: Long) {
            fireViewed(viewedTimeMs)
        }

        fun fireImpression() {}

        fun fireViewed(durationMillis: Long) {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private var activeSince = 0L
    private var impressed = false
    private val impressionRunnable = Runnable {
        if (!impressed) {
            impressed = true
            listener.onImpression()
        }
    }

    fun setActive(active: Boolean) {
        if (active && activeSince == 0L) {
            activeSince = SystemClock.elapsedRealtime()
            if (!impressed) {
                handler.postDelayed(impressionRunnable, IMPRESSION_DELAY_MS)
            }
        } else if (!active && activeSince != 0L) {
            handler.removeCallbacks(impressionRunnable)
            listener.onViewed(SystemClock.elapsedRealtime() - activeSince)
            activeSince = 0L
        }
    }

    fun onActiveChanged(active: Boolean) = setActive(active)

    private companion object {
        const val IMPRESSION_DELAY_MS = 1000L
    }
}
