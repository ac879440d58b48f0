/*
 * Shows an MRAID ad in a feed item, fitting its web content to the space available and reporting
 * clicks, expand and collapse, impressions and view time. setAd must run first, since it stores
 * the item that every other method reads. It sizes the inner view from the item's dp size, wires
 * native-feature handlers and loads the ad script. onMeasure then fills the space (1x1 items) or
 * scales the ad down, and onLayout centers it. Activity changes feed the impression tracker, which
 * calls onImpression and onViewed; both use the measurement session created once the ad has
 * loaded.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import feed.FeedItemListener
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdTracker
import flipboard.service.BriefingAdManager
import flipboard.service.FlipboardManager
import flipboard.util.IntentFactory
import kotlin.math.min
import lifecycle.Activatable
import measurement.WebViewOmSession
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.ViewResourceIds
import app.ui.ImpressionTracker
import app.ui.SnackbarHelper
import util.activityFromView
import util.DisplayUtils

class MraidAdView(context: Context, private val maxHeight: Int?) : ItemLayoutBase(context), FeedItemListener, ImpressionTracker.ImpressionListener, Activatable {
    private lateinit var contentItem: FeedItem
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    /**
     * Set at the end of setAd so that later calls return early and the ad loads only once.
     */
    private var adLoaded = false

    var onMraidViewLoaded: (() -> Unit)? = null
    lateinit var adManager: BriefingAdManager

    /**
     * True only for items whose size is 1x1; such ads fill the measured area instead of being
     * scaled.
     */
    private var fixedSize: Boolean = false
    private val mraidView: MraidView by bindView(IdRes.mraidView)
    private val impressionTracker = ImpressionTracker(this)
    /**
     * Measurement session; null until the posted UI-thread task after load runs, and always null
     * when the ad is not preembedded; cleared after the first onViewed.
     */
    private var pendingCallback: WebViewOmSession? = null

    private fun trackClick() {
        AdTracker.trackClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag", true)
    }

    /**
     * Returns the flag it was given unchanged.
     */
    override fun onActiveChanged(impressed: Boolean): Boolean {
        impressionTracker.setActive(impressed)
        return impressed
    }

    override fun onViewed(viewedTimeMs: Long) {
        contentItem.adMetricValues?.getViewed()?.let { viewed ->
            AdTracker.trackViewed(viewed, viewedTimeMs, null, null, true)
        }
        pendingCallback?.finish()
        // Cleared so that a later onViewed cannot finish the same session again.
        pendingCallback = null
    }

    override fun onImpression() {
        pendingCallback?.impressionOccurred()
        // Logged only for flint ads; the session passed in may still be null if the load callback
        // has not yet created it.
        contentItem.flintAd?.let { flintAd ->
            adManager.logImpression(flintAd, flintAd.impression_tracking_urls, AdTracker.TrackingEvent.IMPRESSION, pendingCallback, this)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        val t = paddingTop
        val b = bottom - top - paddingBottom
        val r = right - left - paddingRight
        // Centers the scaled size, e.g. left padding 16, width 360 and right padding 16 give l=16
        // and r=344, so a 300 px ad gets leftOffset 16+(328-300)/2 = 30.
        var leftOffset = l + (r - l - measuredWidth) / 2
        var topOffset = t + (b - t - measuredHeight) / 2
        ItemLayoutBase.layoutChild(mraidView, topOffset, leftOffset, r, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height cap applies only to scaled ads, as an AT_MOST limit; fixed-size ads keep the
        // parent's spec.
        val heightSpecModified = if (maxHeight != null && !fixedSize) {
            View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        var width = View.MeasureSpec.getSize(widthMeasureSpec)
        var height = View.MeasureSpec.getSize(heightSpecModified)
        if (fixedSize) {
            measuredWidth = width
            measuredHeight = height
            mraidView.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        } else {
            val containerWidth = width - paddingLeft - paddingRight
            val containerHeight = height - paddingTop - paddingBottom
            val layoutWidth = mraidView.layoutParams.width
            val layoutHeight = mraidView.layoutParams.height
            val widthScale = containerWidth / layoutWidth.toFloat()
            val heightScale = containerHeight / layoutHeight.toFloat()
            val scale: Float
            // Uses width scaling when height is unbounded, or for landscape ads whose width-fitted
            // height still fits. E.g. a 300x250 ad in a 150x400 container gives widthScale 0.5,
            // and 400 > 125, so 0.5 is used; in a 600x400 container, 400 is not above 500, so
            // heightScale 1.6 is used.
            if (View.MeasureSpec.getMode(heightSpecModified) == View.MeasureSpec.UNSPECIFIED
                    || layoutWidth > layoutHeight && containerHeight > layoutHeight * widthScale) {
                scale = widthScale
            } else {
                scale = heightScale
            }
            // Ads are only shrunk, never enlarged beyond their natural pixel size.
            val appliedScale = min(scale, 1F)
            mraidView.scaleX = appliedScale
            mraidView.scaleY = appliedScale
            measuredWidth = (layoutWidth * appliedScale).toInt()
            measuredHeight = (layoutHeight * appliedScale).toInt()
            // Scaling pivots on the view's center by default, so shifting by half the size lost
            // moves the scaled content's top-left corner back to the child's origin.
            mraidView.translationX = (measuredWidth - layoutWidth) / 2F
            mraidView.translationY = (measuredHeight - layoutHeight) / 2F
            // The inner view keeps its full unscaled size; the scale changes only how it is drawn.
            mraidView.measure(
                    View.MeasureSpec.makeMeasureSpec(layoutWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(layoutHeight, View.MeasureSpec.EXACTLY))
            // Height wraps the scaled ad plus padding, while width keeps the full spec size.
            height = paddingTop + measuredHeight + paddingBottom
        }
        setMeasuredDimension(width, height)
    }

    fun setAd(feedItem: FeedItem?) {
        if (adLoaded || feedItem == null) {
            return
        }
        contentItem = feedItem
        feedItem.size?.let { size ->
            fixedSize = size.width == 1 && size.height == 1
            mraidView.layoutParams.apply {
                // The item's size is in dp and is converted to pixels for the layout params that
                // onMeasure scales from.
                width = DisplayUtils.dpToPx(size.width, activityFromView(this@MraidAdView))
                height = DisplayUtils.dpToPx(size.height, activityFromView(this@MraidAdView))
            }
        }
        if (fixedSize) {
            // Removes the padding set in init so a fixed-size ad reaches the edges.
            setPadding(0, 0, 0, 0)
        }
        mraidView.setUserAgentFormatter(UserAgentFormatter)
        mraidView.setSupportedFeatures(listOf(MraidView.NativeFeature.TEL, MraidView.NativeFeature.SMS))
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            val context = activityFromView(this)
            // Each native-feature handler records a click before it acts.
            trackClick()
            AdTracker.openClickUrl(context, null, contentItem.flintAd, url)
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            activityFromView(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            activityFromView(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            trackClick()
            val playVideoFeedItem = FeedItem()
            playVideoFeedItem.setId(url)
            playVideoFeedItem.setSourceURL(url)
            playVideoFeedItem.setType("video")
            playVideoFeedItem.setDateCreated(System.currentTimeMillis())
            IntentFactory.openFeedItem(activityFromView(this), playVideoFeedItem, "layout")
        }

        // Registered while the ad is expanded, so back collapses the ad; returning true marks the
        // press as handled.
        val backListener = FlipboardActivity.BackPressListener {
            mraidView.close()
            true
        }
    mraidView.setMraidViewLoaded {
            contentItem.flintAd?.let {
                if (it.opensdk_preembedded) {
                    // Start an open measurement session for the ad's web view
                    FlipboardManager.instance.runOnUiThread {
                        // Posted to the UI thread, so onMraidViewLoaded may run before the session
                        // exists.
                        pendingCallback = WebViewOmSession.create(mraidView.getWebView())
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
      mraidView.setMraidViewExpanded {
            AdTracker.trackMetric(contentItem.metricValues?.getTap_to_expand(), contentItem.flintAd, true, true)
            activityFromView(this).addOnBackPressedListener(backListener)
        }
      mraidView.setMraidViewClosed {
            AdTracker.trackMetric(contentItem.metricValues?.getCollapse(), contentItem.flintAd, true, true)
            activityFromView(this).removeOnBackPressedListener(backListener)
        }
        // A missing flint ad counts as not preembedded.
        val preembedded = contentItem.flintAd?.opensdk_preembedded ?: false
        val script = contentItem.script ?: ""
        mraidView.loadContent(script, preembedded)
        adLoaded = true
    }

    fun destroy() {
        // Releases the inner MRAID view.
        mraidView.destroy()
    }

    init {
        View.inflate(context, LayoutRes.mraidAdView, this)
        // Fills the parent's width and wraps its height, which onMeasure sets from the scaled ad.
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val paddingV = resources.getDimensionPixelSize(ViewResourceIds.viewIdVAlt)
        val paddingX = resources.getDimensionPixelSize(ViewResourceIds.viewIdXAlt)
        setPadding(paddingX, paddingV, paddingX, paddingV)
    }

    /**
     * Passes the web view's default user agent through the shared formatting helper.
     */
    private object UserAgentFormatter : (String) -> String {
        override fun invoke(defaultUserAgent: String): String {
            return SnackbarHelper.formatFlipboardAndroidUserAgent(defaultUserAgent)
        }
    }
}
