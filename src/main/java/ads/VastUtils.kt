package ads

import android.content.res.Resources
import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

/**
 * Reads what a video ad needs from its VAST document: the media file to play, the tracking urls of its
 * playback events and its clicks.
 */
object VastUtils {
    /** The mp4 media file widest within the screen's width (else the narrowest one); null without files. */
    @JvmStatic
    fun pickMediaFile(mediaFiles: List<MediaFile>?): MediaFile? {
        val playable = mediaFiles?.filter { !it.uri.isNullOrEmpty() } ?: return null
        val candidates = playable.filter { it.type == null || it.type == "video/mp4" }.ifEmpty { playable }
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        return candidates.filter { it.width <= screenWidth }.maxByOrNull { it.width } ?: candidates.minByOrNull { it.width }
    }

    /** The tracking urls of each linear creative, by playback event. */
    @JvmStatic
    fun getTrackingUrls(vast: Vast?): List<Tracking>? = vast?.ad?.creatives?.mapNotNull { it.linear?.trackingEvents }?.map { events ->
        Tracking(
            events["firstQuartile"], events["thirdQuartile"], events["midpoint"], events["start"],
            events["complete"], events["pause"], events["fullscreen"]
        )
    }

    @JvmStatic
    fun getClickTrackingUrls(vast: Vast?): List<String>? =
        vast?.ad?.creatives?.flatMap { it.linear?.clickTracking.orEmpty() }

    @JvmStatic
    fun getClickThroughUrl(vast: Vast?): String? =
        vast?.ad?.creatives?.firstNotNullOfOrNull { it.linear?.clickThrough?.takeIf { url -> url.isNotEmpty() } }
}
