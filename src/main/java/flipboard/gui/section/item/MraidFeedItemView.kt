/*
 * Hosts an MRAID ad inside a feed item. bind sizes the ad view from the item and wires
 * native-feature callbacks for browser, dial, SMS and video, each of which records a click before
 * acting, then loads the item's script once. onMeasure scales the ad down to fit the padded space,
 * and onLayout centers it, with an optional report-ad overflow icon at the end. Impressions arrive
 * through the ImpressionTracker this view listens to; they also start a web-view measurement
 * session, which is created after load and finished on detach. Expand and close send metrics and
 * add or remove a back-press handler that closes the ad.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import util.DisplayUtils.dpToPx
import util.getAttrColor
import util.getColorCompat
import feed.FeedItemListener
import flipboard.activities.FlipboardActivity
import flipboard.gui.ItemLayoutBase
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.IntentFactory
import app.resources.BoolResources
import app.resources.ColorRes
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.ViewResourceIds
import app.ui.ImpressionTracker
import util.activityFromView
import app.ui.SnackbarHelper.formatFlipboardAndroidUserAgent
import measurement.WebViewOmSession
import kotlin.math.min

class MraidFeedItemView(context: Context) : ItemLayoutBase(context), AdItemHost, FeedItemListener,
    ImpressionTracker.ImpressionListener {
    private lateinit var contentItem: FeedItem
    /**
     * Ad size after scaling, written by onMeasure and read by onLayout to center the ad.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0
    private var lightBackground = false
    /**
     * Set at the end of the first bind that has an item; later bind calls return at once, so
     * callbacks and content are set up only once per view.
     */
    private var bound = false
    var onMraidViewLoaded: (() -> Unit)? = null
    /**
     * Measurement session for the ad's web view, created after load only for preembedded flint
     * ads, started on impression, and finished and cleared on detach.
     */
    private var impressionTracker: WebViewOmSession? = null
    /**
     * True when the item's size is exactly 1 by 1; such ads fill the whole item with no padding.
     */
    private var isOneByOne = false
    private val overflowSpace: Float by bindDimen(ViewResourceIds.itemSpaceOverflow)
    private val mraidView: MraidView by bindView(IdRes.mraidView)
    private val visibilityTracker = ImpressionTracker(this)
    private val overflowIcon = ImageView(context)
    /**
     * Read once at construction, so whether the overflow icon exists is fixed for the life of the
     * view.
     */
    private val showOverflow = AdHelper.isAdReportButtonEnabled()

    init {
        inflate(context, LayoutRes.itemMraid, this)
        // Vertical padding equal to the overflow spacing; bind removes it again for 1x1 ads.
        setPadding(0, getItemSpaceOverflow(), 0, getItemSpaceOverflow())

        if (showOverflow) {
            overflowIcon.apply {
                setImageResource(DrawableResourceIds.overflowMenuIcon)
                layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val padding = resources.getDimensionPixelSize(ViewResourceIds.overflowIconPadding)
                setPadding(padding, padding, padding, padding)
            }
            addView(overflowIcon)
        }

        overflowIcon.visibility = if (showOverflow) View.VISIBLE else View.GONE
    }

    private fun getItemSpaceOverflow(): Int = overflowSpace.toInt()

    /**
     * Every native-feature callback set in bind calls this before it acts.
     */
    private fun trackClick() {
        val clickValue = contentItem.clickValue
        val clickTrackingUrls = contentItem.clickTrackingUrls
        val flintAd = contentItem.flintAd
        val dfpNativeCustomTemplateAd = contentItem.dfpNativeCustomTemplateAd
        AdTracker.trackClick(
            clickValue,
            clickTrackingUrls,
            flintAd,
            dfpNativeCustomTemplateAd,
            "celtraTag",
            false
        )
    }

    /**
     * bound stays true after this, so a later bind will not load the ad again.
     */
    fun releaseMraidView() {
        mraidView.destroy()
    }

    override fun setClickListener(index: Int, onClickListener: View.OnClickListener) {
    }

    override fun canScroll(offset: Int): Boolean {
        return false
    }

    /**
     * The tracker was built with this view as its listener, so it is what calls onImpression; the
     * passed value is returned unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.setActive(active)
        return active
    }

    fun onTimeChanged(time: Long) {}

    override fun getItem(): FeedItem {
        return contentItem
    }

    override fun getView(): MraidFeedItemView {
        return this
    }

    override fun bind(oldSection: Section?, section: Section?, item: FeedItem?) {
        // Binding happens at most once and only with a non-null item.
        if (bound) return
        contentItem = item ?: return
        if (lightBackground) {
            setBackgroundColor(context.getAttrColor(BoolResources.lightItemBackground))
        }
        val size = contentItem.size
        if (size != null) {
            // The item size is converted from dp into the ad view's layout params, which onMeasure
            // later reads as the unscaled ad size.
            isOneByOne = size.width == 1 && size.height == 1
            val layoutParams = mraidView.layoutParams
            layoutParams.width = dpToPx(size.width, activityFromView(this))
            layoutParams.height = dpToPx(size.height, activityFromView(this))
        }
        // 1x1 ads drop the vertical padding from the constructor so they cover the whole item.
        if (isOneByOne) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter(::formatFlipboardAndroidUserAgent)
        mraidView.setSupportedFeatures(
            listOf(
                MraidView.NativeFeature.TEL,
                MraidView.NativeFeature.SMS
            )
        )
        mraidView.setMraidNativeFeatureOpenBrowser { url: String ->
            trackClick()
            AdTracker.openClickUrl(
                activityFromView(this),
                section,
                contentItem.flintAd,
                url
            )
        }
        mraidView.setMraidNativeFeatureCallTel { url: String ->
            trackClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            activityFromView(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { url: String ->
            trackClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            activityFromView(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { url: String ->
            trackClick()
            val feedItem = FeedItem()
            feedItem.id = url
            feedItem.sourceURL = url
            feedItem.type = "video"
            feedItem.dateCreated = System.currentTimeMillis()
            IntentFactory.openFeedItem(
                activityFromView(this),
                feedItem,
                "layout"
            )
        }
        // One instance per bind, so the listener added on expand is the same one removed on close.
        val removeBackPressListener = FlipboardActivity.OnBackPressedListener {
            mraidView.close()
            return@OnBackPressedListener true
        }
        mraidView.setMraidViewLoaded {
            contentItem.flintAd?.let {
                if (it.opensdk_preembedded) {
                    // Session creation is posted to the main thread and happens only for
                    // preembedded flint ads; onMraidViewLoaded is invoked on every load either
                    // way.
                    FlipboardManager.instance.postOnMainThread {
                        impressionTracker = WebViewOmSession.create(mraidView.getWebView())
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.setMraidViewExpanded {
            AdTracker.trackMetric(
                contentItem.metricValues?.tap_to_expand,
                contentItem.flintAd,
                true,
                false
            )
            activityFromView(this).addOnBackPressedListener(removeBackPressListener)
        }
        mraidView.setMraidViewClosed {
            AdTracker.trackMetric(
                contentItem.metricValues?.collapse,
                contentItem.flintAd,
                true,
                false
            )
            activityFromView(this).removeOnBackPressedListener(removeBackPressListener)
        }

        // Preembedded flint ads load their script as HTML; a null script is replaced with an empty
        // string.
        val isHtml = contentItem.flintAd?.opensdk_preembedded ?: false
        mraidView.loadContent(contentItem.script ?: "", isHtml)

        bound = true

        // bind reads lightBackground only here and in the background step above, so
        // setLightBackground must come before bind for the background color to apply.
        overflowIcon.imageTintList =
            ColorStateList.valueOf(
                context.getColorCompat(
                    if (lightBackground) ColorRes.iconOnLightBackground else ColorRes.iconDefault
                )
            )
        overflowIcon.setOnClickListener {
            AdHelper.showReportAdDialog(
                activityFromView(this),
                section,
                item,
                this
            )
        }
    }

    fun isSelectable(): Boolean {
        return false
    }

    /**
     * Only flint ads are tracked: the session is started on every call, but the impression event
     * and the session's impression signal are sent only while the ad has not logged an impression.
     */
    override fun onImpression() {
        val flintAd = contentItem.flintAd
        if (flintAd != null) {
            impressionTracker?.start()
            if (!flintAd.impressionLogged) {
                AdTracker.trackEvent(
                    flintAd.impressionValue,
                    AdTracker.TrackingEvent.IMPRESSION,
                    flintAd.impression_tracking_urls,
                    false,
                    flintAd,
                    this
                )
                impressionTracker?.impressionOccurred()
            }
        }
    }

    override fun onDetachedFromWindow() {
        val flintAd = contentItem.flintAd
        // The session is finished and dropped only once an impression was logged; otherwise it is
        // kept.
        if (flintAd != null && flintAd.impressionLogged) {
            impressionTracker?.finish()
            impressionTracker = null
        }
        super.onDetachedFromWindow()
    }

    /**
     * Centers the scaled ad in the padded area. For example, a 1000 px wide item with no side
     * padding and a 600 px scaled ad gets left = 0 + (1000 - 0 - 600) / 2 = 200. The overflow icon
     * is placed against the bottom bound bb with END gravity.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val ll = paddingLeft
        val tt = paddingTop
        val bb = b - t - paddingBottom
        val rr = r - l - paddingRight
        val left = ll + (rr - ll - measuredWidth) / 2
        val top = tt + (bb - tt - measuredHeight) / 2
        ItemLayoutBase.layoutChild(mraidView, top, left, rr, Gravity.START)
        ItemLayoutBase.layoutAligned(overflowIcon, bb, ll, rr, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specWidth = MeasureSpec.getSize(widthMeasureSpec)
        val specHeight = MeasureSpec.getSize(heightMeasureSpec)

        if (isOneByOne) {
            // 1x1 ads take the whole item
            measuredWidth = specWidth
            measuredHeight = specHeight

            mraidView.measure(
                MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY)
            )
        } else {
            // Space left for the ad once the item's own padding is removed.
            val widthWithoutPaddings =
                specWidth - paddingLeft - paddingRight
            val heightWithoutPaddings =
                specHeight - paddingTop - paddingBottom
            val adWidth = mraidView.layoutParams.width
            val adHeight = mraidView.layoutParams.height
            // Scale the ad down (never up) to fit the available space, keeping its aspect ratio
            val scaleByWidth = widthWithoutPaddings / adWidth.toFloat()
            // Wide ads use the width ratio when the scaled height still fits; otherwise the height
            // ratio is used. For example, a 300 x 400 space and a 600 x 300 ad give scaleByWidth
            // 0.5, and 400 > 150, so the scale is 0.5 and the measured size is 300 x 150.
            var scale: Float = if (adWidth > adHeight && heightWithoutPaddings > adHeight * scaleByWidth) {
                scaleByWidth
            } else {
                heightWithoutPaddings / adHeight.toFloat()
            }
            // Capped at 1, so small ads keep their natural size.
            scale = min(scale, 1F)
            mraidView.scaleX = scale
            mraidView.scaleY = scale
            measuredWidth = (adWidth * scale).toInt()
            measuredHeight = (adHeight * scale).toInt()
            // Scaling pivots on the view's center by default, so shifting by half the size
            // difference moves the scaled ad back to the layout origin; in the 600 x 300 example
            // at scale 0.5 that is -150 and -75.
            mraidView.translationX = (measuredWidth - adWidth) / 2f
            mraidView.translationY = (measuredHeight - adHeight) / 2f
            // The ad is measured at its unscaled size; only its drawing is scaled.
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY)
            )
        }

        measureChildView(overflowIcon, widthMeasureSpec, heightMeasureSpec)
        // The item always takes the full size it is offered.
        setMeasuredDimension(specWidth, specHeight)
    }

    /**
     * The tint updates at once, but the background color is applied only by a later bind.
     */
    fun setLightBackground(value: Boolean) {
        overflowIcon.imageTintList = ColorStateList.valueOf(
            context.getColorCompat(if (value) ColorRes.iconOnLightBackground else ColorRes.iconDefault)
        )
        lightBackground = value
    }
}
