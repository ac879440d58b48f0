package app.usage

import android.os.SystemClock
import app.ui.Logger
import flipboard.model.FeedItem

/** Notes when the magazine page of an item told the app that it is ready (its "pageready" bridge call). */
object PageReadyTracker {
    private val LOG = Logger.create("pageready")
    private val readyTimes = HashMap<String, Long>()

    @JvmStatic
    fun markReady(item: FeedItem?) {
        val id = item?.id ?: return
        if (readyTimes.put(id, SystemClock.elapsedRealtime()) == null) {
            LOG.log("page of %s ready", id)
        }
    }
}
