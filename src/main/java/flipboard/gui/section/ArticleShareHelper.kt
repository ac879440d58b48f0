/*
 * Opens a feed item in a browser custom tab whose toolbar carries share and comment actions, and
 * records usage around the visit. openArticle builds the tab from the private pending-intent and
 * bitmap helpers, then submits an item enter event. It also stores a session-end callback that
 * later reports the time spent through trackTimeSpent. CustomTabsHelper also receives a fallback
 * that reopens the item through SectionItemOpener.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import app.resources.AnimRes
import app.resources.ColorRes
import app.resources.DrawableResourceIds
import app.resources.StringRes
import app.ui.CustomTabsHelper
import app.usage.UsageTracker2
import flipboard.activities.BaseActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent
import referrer.ReferrerUtils
import util.PendingIntentFlags
import util.ViewUtils

/** Opens feed items in custom tabs with share and comment actions */
object ArticleShareHelper {

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap, because the custom tab
     * builder takes its icons as bitmaps; Bitmap.createBitmap throws if either intrinsic dimension
     * is zero or negative.
     */
    private fun drawableToBitmap(context: Context, drawableId: Int): Bitmap {
        val vectorDrawable = ViewUtils.getDrawable(context, drawableId)
        val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A drawable's bounds start empty, so without this step it would draw nothing into the
        // bitmap.
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable.draw(canvas)
        return bitmap
    }
    private fun createCommentsPendingIntent(activity: BaseActivity, section: Section, feedItem: FeedItem, navFrom: String, filter: UsageEvent.Filter?): PendingIntent {
        val intent = CommentsActivity.createIntentWithFilter(activity, section, feedItem, navFrom, false, filter)
        return PendingIntent.getActivity(activity.applicationContext, 7777, intent, PendingIntentFlags.create(PendingIntent.FLAG_CANCEL_CURRENT, false))
    }

    /**
     * ShareActivity gets the article URL as EXTRA_TEXT, plus extras marking that the request came
     * from the detail view of a custom tab.
     */
    private fun createSharePendingIntent(activity: BaseActivity, sourceUrl: String?): PendingIntent {
        val intent = Intent(activity, ShareActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT, sourceUrl)
        intent.putExtra("flipboard.extra.navigating.from", "detail")
        intent.putExtra("flipboard.extra.from.custom.tab", true)
        return PendingIntent.getActivity(activity.applicationContext, 7777, intent, PendingIntentFlags.create(PendingIntent.FLAG_CANCEL_CURRENT, false))
    }

    /**
     * Target of the toolbar action button; IntentShareActivity gets the whole item and section
     * rather than only the URL.
     */
    private fun createIntentSharePendingIntent(activity: BaseActivity, item: PostItem<FeedItem>, section: Section, navFrom: String): PendingIntent {
        return PendingIntent.getActivity(activity.applicationContext, 7777, IntentShareActivity.createIntent(activity, section, item, navFrom), PendingIntentFlags.create(PendingIntent.FLAG_CANCEL_CURRENT, false))
    }

    /**
     * position, openInView and view are used only by the fallback; everything else builds the tab
     * and records entry.
     */
    @SuppressLint("CheckResult")
    fun openArticle(item: PostItem<FeedItem>, section: Section, position: Int, activity: BaseActivity, openInView: Boolean, view: View?, navFrom: String, filter: UsageEvent.Filter?) {
        val icon = drawableToBitmap(activity, DrawableResourceIds.shareIcon)
        val builder = CustomTabsIntent.Builder(activity.customTabsSession)
                .setToolbarColor(ViewUtils.getColor(activity, ColorRes.customTabToolbarColor))
        // Custom enter and exit animations are applied only when the manager enables them;
        // otherwise the browser's defaults stay.
        if (FlipboardManager.instance.isCustomTabsAnimationEnabled) {
            builder.setStartAnimations(activity, AnimRes.openEnter, AnimRes.openExit)
            builder.setExitAnimations(activity, AnimRes.closeEnter, AnimRes.closeExit)
        }
        val customTabsIntent = builder.setActionButton(icon, activity.getString(StringRes.actionButtonLabel), createIntentSharePendingIntent(activity, item, section, "detail"))
            .addMenuItem(activity.getString(StringRes.shareMenuItemLabel), createSharePendingIntent(activity, item.sourceUrl))
            .addMenuItem(activity.getString(StringRes.commentsMenuItemLabel), createCommentsPendingIntent(activity, section, item.legacyItem, navFrom, filter))
            .setCloseButtonIcon(drawableToBitmap(activity, DrawableResourceIds.closeIcon))
            .setSecondaryToolbarColor(ViewUtils.getColor(activity, ColorRes.customTabSecondaryColor))
            .build()
        val enter = UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item.legacyItem, null)
        val topicSectionLink = item.legacyItem.topicSectionLink
        // target_id is the topic tag when the item links to a topic section, and null otherwise.
        val targetId = if (topicSectionLink != null) topicSectionLink.topicTag else null
        enter.set(UsageEvent.CommonEventData.target_id, targetId)
        enter.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (filter != null) {
            enter.set(UsageEvent.CommonEventData.filter, filter)
        }
        enter.submit(true)
        // elapsedRealtime is monotonic, so wall-clock changes while the tab is open do not affect
        // the measured duration.
        val entryTime = SystemClock.elapsedRealtime()
        // The closure keeps entryTime, section and item so that time spent can be reported when
        // the activity's session ends.
        activity.sessionEndListener = { trackTimeSpent(entryTime, section, item) }
        // The AMP URL is preferred; sourceUrl is used only when ampUrl is null.
        val uri = Uri.parse(item.ampUrl ?: item.sourceUrl)

        CustomTabsHelper.openCustomTab(activity, customTabsIntent, uri, ReferrerUtils.referrerForItem(item))
            { context: Context, uri: Uri -> openAmpLink(item, section, position, activity, openInView, view, navFrom, context, uri) }
    }

    private fun trackTimeSpent(entryTime: Long, section: Section, item: PostItem<FeedItem>) {
        val now = SystemClock.elapsedRealtime()
        // Example: entry at 120000 ms and end at 165500 ms give timeInView 45500 ms, which goes
        // both to PageViewTracker and into the time_spent of a viewed event.
        val timeInView = now - entryTime
        PageViewTracker.track(SectionTimeSpent(section.remoteId, timeInView))
        val ue = UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item.legacyItem, null)
        ue.set(UsageEvent.CommonEventData.time_spent, timeInView)
        ue.submit()
    }

    /**
     * Reopens the item through SectionItemOpener with the original arguments; the context and uri
     * passed in by the callback are not used.
     */
    private fun openAmpLink(item: PostItem<FeedItem>, section: Section, position: Int, activity: BaseActivity, openInView: Boolean, view: View?, navFrom: String, context: Context, uri: Uri) {
        SectionItemOpener.openItem(item, section, position, null, activity, openInView, view, navFrom)
    }

    /**
     * Read from the global preferences on every access, and false when the key has never been set.
     */
    val isCustomTabsEnabled: Boolean
        get() = AppPreferences.getGlobalPrefs().getBoolean("pref_key_use_chrome_custom_tabs", false)
}
