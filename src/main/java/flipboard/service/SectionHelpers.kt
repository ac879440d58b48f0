package flipboard.service

import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem

/** Collects the items whose social activity to cache; see [CommentaryCache.buildActivityMap]. */
object ItemCacheHelper {
    @JvmStatic
    fun collect(items: List<FeedItem>, includeSubItems: Boolean, isTodayFeed: Boolean): Map<String, FeedItem> =
        CommentaryCache.buildActivityMap(items, includeSubItems, isTodayFeed)
}

/** Shows the messages the server sends about a section (e.g. service errors). */
object SectionStatusDisplay {
    @JvmStatic
    fun show(service: String?, remoteId: String?, message: String?, isInHomeCarousel: Boolean) {
        message ?: return
        FlipboardManager.instance.runOnMainThread {
            Toast.makeText(FlipboardManager.instance.context, message, Toast.LENGTH_LONG).show()
        }
    }
}

/** The activity's loading indicator. */
object LoadingIndicator {
    @JvmStatic
    fun showLoading(activity: FlipboardActivity) {
        activity.loadingIndicator.show()
    }

    @JvmStatic
    fun hideLoading(activity: FlipboardActivity, tag: String?) = activity.dismissLoadingIndicator()
}
