/*
 * Wraps an ad manager banner view in a custom layout that sizes it, centers it and runs its
 * lifecycle, with an optional report indicator at the bottom end. Because both are lateinit, the
 * caller must assign publisherAdView before bind, measuring or setActive, and must bind a non-null
 * item before any tracking call. bind attaches the ad view once. onMeasure sizes it from its own
 * ad size, or from the parent's space for full-bleed items, and onLayout centers it. setActive
 * drives the impression tracker and pauses or resumes the ad, and destroy releases it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.activities.FlipboardActivity
import flipboard.gui.ItemLayoutBase
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import feed.FeedItemListener
import res.Colors
import res.Dimens
import res.Drawables
import app.ui.ImpressionTracker
import util.DisplayUtils
import util.ViewUtils

/**
 * Ad view used for DFP banner/MRAID ads.
 */
class AdItemView2(context: Context) : ItemLayoutBase(context), AdItemHost, FeedItemListener, ImpressionTracker.ImpressionListener {

	lateinit var publisherAdView: AdManagerAdView
	private lateinit var feedItem: FeedItem
	private val impressionTracker = ImpressionTracker(this)
	/**
	 * Set by the first bind with a non-null item. Later binds are ignored, so the ad view is never
	 * added twice.
	 */
	private var initialized = false

	var fromBriefing = false
	var fullBleed = false
	/**
	 * Last size pushed to the ad view, in pixels. Because these start at 0, the first measure
	 * updates them unless both sizes are 0.
	 */
	private var measuredWidth = 0
	private var measuredHeight = 0

	/**
	 * Each assignment swaps the indicator drawable between its flipping and normal forms. While
	 * this is true, attaching to a window hides the whole view.
	 */
	var flipping: Boolean = false
		set(value) {
			adIndicator.setImageResource(
				if (value) {
					Drawables.adIndicatorFlipping
				} else {
					Drawables.adIndicator
				}
			)
			field = value
		}

	private val adIndicator = ImageView(context)

	/**
	 * Read once at construction, so later changes to the setting are not seen by this view.
	 */
	private val indicatorEnabled = AdHelper.isAdReportButtonEnabled()

	init {
		val indicatorEnabled = indicatorEnabled
		val adIndicatorPadding = resources.getDimensionPixelSize(Dimens.adIndicatorPadding)
		val currentActivity = FlipboardManager.Companion.getInstance().getCurrentActivity()
		// The tint depends on whether the current activity exists and is alive at construction
		// time.
		val color = if (currentActivity != null && ViewUtils.isActivityAlive(currentActivity)) {
			Colors.adIndicatorTintActive
		} else {
			Colors.adIndicatorTintInactive
		}
		// When this is disabled, the indicator is never added as a child.
		if (indicatorEnabled) {
			adIndicator.apply {
				setImageResource(Drawables.adIndicator)
				layoutParams = MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT)
				setPadding(adIndicatorPadding, adIndicatorPadding, adIndicatorPadding, adIndicatorPadding)
				imageTintList = ColorStateList.valueOf(ViewUtils.getColor(context, color))
			}
			addView(adIndicator)
		}
	}

	private fun openAdInfo(view: AdItemView2, section: Section?, feedItem: FeedItem, anchorView: View) {
		// Reaches the activity through the parent's context, so no dialog opens while the view is
		// detached or hosted outside a FlipboardActivity.
		val activity = (view.parent as? View)?.context as? FlipboardActivity
		if (activity != null) {
			AdHelper.showReportAdDialog(activity, section, feedItem, view)
		}
	}

	override fun setClickListener(viewId: Int, onClickListener: View.OnClickListener) {}
	override fun canScroll(offset: Int) = false
	override fun setActive(active: Boolean): Boolean {
		impressionTracker.onActiveChanged(active)
		// Becoming active also clears the GONE that onAttachedToWindow sets during a flip.
		if (active) {
			visibility = View.VISIBLE
			publisherAdView.resume()
		} else {
			publisherAdView.pause()
		}
		return active
	}

	override fun fireViewed(durationMillis: Long) {
		// The single viewed URL is wrapped in a list. Nothing fires when the metric values or the
		// URL are null.
		feedItem.adMetricValues?.viewed?.let { urls ->
			AdTracker.fireUrl(listOf(urls), durationMillis, null, null, fromBriefing)
		}
	}

	override fun getItem() = feedItem
	override fun getView() = this

	override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
		// A null item returns without setting initialized, so a later bind can still succeed.
		if (initialized || item == null) {
			return
		}
		feedItem = item
		fullBleed = item.isMraidFullBleed
		val adHeight = resources.getDimensionPixelSize(Dimens.adVerticalMargin)
		// The height is the ad size converted from dp, and the vertical ad margin goes above and
		// below it.
		val lp = MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(publisherAdView.adSize.height, context))
		lp.setMargins(lp.leftMargin, adHeight, lp.rightMargin, adHeight)
		publisherAdView.layoutParams = lp
		addView(publisherAdView)
		adIndicator.setOnClickListener { view ->
			openAdInfo(this, section, item, view)
		}
		initialized = true
	}

	override fun isFullBleed() = fullBleed

	override fun fireImpression() {
		// Only items carrying a flint ad fire an impression.
		feedItem.flintAd?.apply {
			AdTracker.fireEvent(impressionValue, AdTracker.TrackingEvent.IMPRESSION, impression_tracking_urls, fromBriefing, this, null)
		}
	}

	override fun onAttachedToWindow() {
		if (flipping) {
			visibility = View.GONE
		}
		val activity = (parent as? View)?.context as? FlipboardActivity
		// The indicator shows only when it is enabled and the parent's context is a
		// FlipboardActivity, the same condition openAdInfo needs to open its dialog.
		adIndicator.visibility = if (indicatorEnabled && activity != null) View.VISIBLE else View.GONE
		super.onAttachedToWindow()
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		val pl = paddingLeft
		val pt = paddingTop
		val pr = right - left - paddingRight
		val pb = bottom - top - paddingBottom

		val vh = measuredHeightWithMargins(publisherAdView)
		// Centers the ad. With pl=0, pr=400 and an ad 320 px wide including margins, hOffset is
		// 40. The vertical offset also adds the top padding, so a 500 px box with pt=0 and a 300
		// px ad gives vOffset 100.
		val hOffset = ((pr - pl) - measuredWidthWithMargins(publisherAdView)) / 2
		val vOffset = pt + (((pb - pt) - vh) / 2)
		layoutChild(publisherAdView, vOffset, hOffset, pr, Gravity.START)

		// The indicator's top is the bottom padding edge minus its own height with margins, so it
		// rests on the bottom edge and is placed with END gravity.
		layoutChild(adIndicator, pb - measuredHeightWithMargins(adIndicator), pl, pr, Gravity.END)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val paddingTop = paddingTop
		val paddingBottom = paddingBottom

		val w = if (fullBleed) {
			MeasureSpec.getSize(widthMeasureSpec)
		} else {
			DisplayUtils.dpToPx(publisherAdView.adSize.width, context)
		}

		val h = if (fullBleed) {
			MeasureSpec.getSize(heightMeasureSpec)
		} else {
			DisplayUtils.dpToPx(publisherAdView.adSize.height, context)
		}
		// Only a size change updates the cache, and only full-bleed items push the new size to the
		// ad in dp, so repeated measure passes don't reset the ad sizes.
		if (w != measuredWidth || h != measuredHeight) {
			measuredWidth = w
			measuredHeight = h
			if (fullBleed) {
				publisherAdView.setAdSizes(AdSize(DisplayUtils.pxToDp(measuredWidth, context), DisplayUtils.pxToDp(measuredHeight, context)))
			}
		}
		publisherAdView.measure(
			MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
		)


		// Under UNSPECIFIED the view wraps the ad plus its padding; otherwise it takes the offered
		// height. The width always takes the offered size.
		val h2 = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			paddingTop + measuredHeightWithMargins(publisherAdView) + paddingBottom
		} else {
			MeasureSpec.getSize(heightMeasureSpec)
		}

		measureChildView(adIndicator, widthMeasureSpec, heightMeasureSpec)

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h2)
	}

	/**
	 * Forwards to the ad view's destroy.
	 */
	fun destroy() {
		publisherAdView.destroy()
	}
}
