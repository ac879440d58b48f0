package tracking

import android.content.Context
import android.view.View
import ads.OmSession

/** Open measurement session of a video ad: playback progress and player events. */
class VideoAdSession(name: String = "video") : OmSession(name) {
    fun start(duration: Float, volume: Float) = record("start duration=$duration volume=$volume")
    fun firstQuartile() = record("first quartile")
    fun midpoint() = record("midpoint")
    fun thirdQuartile() = record("third quartile")
    fun complete() = record("complete")
    fun playerExpanded() = record("player expanded")
    fun setBuffered(buffered: Boolean) = record(if (buffered) "buffered" else "buffering")

    companion object {
        /** A session for the video ad played in [view], measured by the ad's vendor verification [scripts]. */
        @JvmStatic
        fun create(view: View, context: Context, scripts: List<Map<String, Any>>): VideoAdSession =
            VideoAdSession("video ad with ${scripts.size} verification scripts")
    }
}
