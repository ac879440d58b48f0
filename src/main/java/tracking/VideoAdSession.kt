package tracking

import ads.OmSession

/** Open measurement session of a video ad: playback progress and player events. */
class VideoAdSession : OmSession("video") {
    fun start(duration: Float, volume: Float) = record("start duration=$duration volume=$volume")
    fun firstQuartile() = record("first quartile")
    fun midpoint() = record("midpoint")
    fun thirdQuartile() = record("third quartile")
    fun complete() = record("complete")
    fun playerExpanded() = record("player expanded")
}
