package app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Opens a video full screen in the device's video player: a promoted video, or a VAST video ad that goes on from
 * where its item view paused it. The player may hand back the quartiles fired ("video_fired_imp") and the position
 * to go on from ("vast_seek_to").
 */
object VideoLauncher {
    private const val REQUEST_VIDEO_AD = 7301

    @JvmStatic
    fun launchVideoAd(
        activity: FlipboardActivity, view: View, item: FeedItem?, videoUrl: String?, metricValues: AdMetricValues?,
        isVertical: Boolean, seekPosition: Int, firedQuartiles: BooleanArray, section: Section?, onResult: (Intent?) -> Unit
    ) {
        videoUrl ?: return
        val intent = videoIntent(videoUrl)
            .putExtra("sid", section?.remoteId)
            .putExtra("vast_seek_to", seekPosition)
            .putExtra("video_fired_imp", firedQuartiles)
            .putExtra("video_vertical", isVertical)
        try {
            activity.startActivityForResultWithCallback(intent, REQUEST_VIDEO_AD) { _, _, data -> onResult(data) }
        } catch (e: ActivityNotFoundException) {
            Log.w(Logger.tag(), "No player for the video ad $videoUrl", e)
        }
    }

    @JvmStatic
    fun launchVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        val url = videoInfo.url ?: return
        try {
            context.startActivity(videoIntent(url).putExtra("sid", section?.remoteId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Log.w(Logger.tag(), "No player for the video $url", e)
        }
    }

    private fun videoIntent(url: String) = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
}
