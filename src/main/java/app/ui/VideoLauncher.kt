package app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Plays the video of an item: a YouTube video in the app's YouTube player, another video in the app that plays it. */
object VideoLauncher {
    private val LOG = Logger.create("videolauncher")

    /**
     * Plays [videoUrl] (or, without it, the item's source URL) of the item [itemId] of the section [sectionId]; the player
     * adds the item to the view history and logs it when [logUsage]; [openInBrowser] hands even YouTube's videos to
     * another app. [extras] go to the player as they are.
     */
    @JvmStatic
    fun launch(context: Context, sectionId: String?, section: Section?, itemId: String?, item: FeedItem?, videoUrl: String?,
               navFrom: String?, logUsage: Boolean, openInBrowser: Boolean, filter: UsageEvent.Filter?, extras: Bundle?) {
        val url = videoUrl ?: item?.sourceURL ?: return
        val uri = Uri.parse(url)
        val youTubeId = youTubeVideoId(uri)
        val intent = if (youTubeId != null && !openInBrowser) {
            Intent(context, YouTubePlayerActivity::class.java)
                .putExtra("sid", sectionId ?: section?.remoteId)
                .putExtra("extra_current_item", itemId ?: item?.id)
                .putExtra("youtube_video_id", youTubeId)
                .putExtra("flipboard_nav_from", navFrom)
                .putExtra("flipboard_filter", filter)
                .putExtra("log_usage", logUsage)
        } else {
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*")
        }
        extras?.let { intent.putExtras(it) }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LOG.log("no player for %s", url)
        }
    }

    /**
     * Plays a video ad full screen in the device's video player, from [seekPosition] on; the player may hand back the
     * quartiles fired ("video_fired_imp") and the position to go on from ("vast_seek_to"), given to [onResult].
     */
    @JvmStatic
    fun launchVideoAd(activity: FlipboardActivity, view: View, item: FeedItem?, videoUrl: String?, metricValues: AdMetricValues?,
                      isVertical: Boolean, seekPosition: Int, firedQuartiles: BooleanArray, section: Section?, onResult: (Intent?) -> Unit) {
        val url = videoUrl ?: return
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            .putExtra("sid", section?.remoteId)
            .putExtra("vast_seek_to", seekPosition)
            .putExtra("video_fired_imp", firedQuartiles)
        try {
            activity.startActivityForResultWithCallback(intent, REQUEST_VIDEO_AD) { _, _, data -> onResult(data) }
        } catch (e: ActivityNotFoundException) {
            LOG.log("no player for %s", url)
        }
    }

    /** Plays a promoted video ad's video. */
    @JvmStatic
    fun launchVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) =
        launch(context, null, section, null, null, videoInfo.url, null, false, false, null, null)

    private const val REQUEST_VIDEO_AD = 7301

    /** The id of a YouTube video in its page's, short link's or embed page's URL. */
    private fun youTubeVideoId(uri: Uri): String? {
        val host = uri.host ?: return null
        return when {
            host == "youtu.be" -> uri.lastPathSegment
            !host.endsWith("youtube.com") -> null
            uri.path?.startsWith("/embed/") == true -> uri.lastPathSegment
            else -> uri.getQueryParameter("v")
        }
    }
}
