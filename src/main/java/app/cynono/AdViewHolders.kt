package app.cynono

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import app.ui.ImageManager
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.board.AdHelper as BoardAdHelper
import flipboard.model.Ad
import flipboard.service.AdTracker
import flipboard.service.BriefingAdManager
import flipboard.service.Section
import util.ViewUtils
import util.activityFromView

/** The events of the ads shown in a feed. */
object AdEvents {
    /** Told when an ad of the feed is shown, tapped, hidden or closed. */
    interface AdListener : SectionPageView.AdEventListener
}

/** Handles the events of a feed's ads: logs their impressions through [adManager] and opens tapped ads. */
class AdHelper(private val activity: FlipboardActivity, private val adManager: BriefingAdManager) : AdEvents.AdListener {
    override fun onAdShown(ad: Ad) {
        adManager.logImpression(ad, ad.impression_tracking_urls, AdTracker.TrackingEvent.IMPRESSION)
    }

    override fun onAdClicked(ad: Ad, adView: View) {
        AdTracker.trackAdClick(ad.click_value, ad.click_tracking_urls, ad, adManager.fromBriefing)
        AdTracker.openClickUrl(activity, null, ad, ad.item?.sourceURL)
    }

    override fun onAdHidden(ad: Ad) {
        AdTracker.log.d("ad hidden: ${ad.ad_id}")
    }

    override fun onAdClosed(ad: Ad) {
        AdTracker.trackEvent(ad.getImpressionValue(), AdTracker.TrackingEvent.SKIPPED, null, adManager.fromBriefing, ad, null)
    }
}

/** A video (VAST) ad: shows the video cover view the ad manager loaded; a long press reports the ad. */
class VastAdViewHolder private constructor(
    private val container: FrameLayout,
    private val adManager: BriefingAdManager,
    private val section: Section
) : PackageItemHolder(container) {

    override fun bind(packageItem: PackageItem, section: Section) {
        val adItemData = (packageItem as AdItem<*>).adItemData
        val ad = adItemData.ad
        val adView = adItemData.view
        container.removeAllViews()
        if (adView != null) {
            (adView.parent as? ViewGroup)?.removeView(adView)
            container.addView(adView)
            adManager.logImpression(ad, ad.impression_tracking_urls, AdTracker.TrackingEvent.IMPRESSION, adView = adView)
        }
        container.setOnLongClickListener { view ->
            val item = ad.item
            if (item != null && BoardAdHelper.isAdReportButtonEnabled()) {
                BoardAdHelper.showReportAdDialog(view.activityFromView(), this.section, item, view)
            }
            true
        }
    }

    companion object {
        fun create(parent: ViewGroup, adManager: BriefingAdManager, section: Section) = VastAdViewHolder(
            FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }, adManager, section)
    }
}

/**
 * A native ad built from its assets (layout constructed_native_ad): the image, title, advertiser and
 * call to action, from Google's native ad when [isDfp], else from the ad's item. The image takes half
 * the page ([pageHeight]) at most.
 */
class ConstructedNativeAdViewHolder private constructor(
    itemView: View,
    private val adListener: AdEvents.AdListener,
    private val isDfp: Boolean,
    pageHeight: Int
) : PackageItemHolder(itemView) {
    private val nativeAdView: NativeAdView = itemView.findViewById(R.id.constructed_ad_native_view)
    private val imageView: FLMediaView = itemView.findViewById(R.id.constructed_ad_image)
    private val titleView: TextView = itemView.findViewById(R.id.constructed_ad_title)
    private val advertiserView: TextView = itemView.findViewById(R.id.constructed_ad_advertiser)
    private val callToActionView: TextView = itemView.findViewById(R.id.constructed_ad_call_to_action)

    init {
        imageView.layoutParams.height = pageHeight / 2
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val ad = (packageItem as AdItem<*>).adItemData.ad
        val item = ad.item ?: return
        val nativeAd = item.dfpUnifiedNativeAd
        val imageManager = ImageManager.create(itemView.context)
        if (isDfp && nativeAd != null) {
            titleView.text = nativeAd.headline
            ViewUtils.setTextOrGone(advertiserView, nativeAd.advertiser)
            ViewUtils.setTextOrGone(callToActionView, nativeAd.callToAction)
            imageManager.load(nativeAd.images.firstOrNull()?.uri?.toString()).into(imageView)
            nativeAdView.setNativeAd(nativeAd)
            itemView.setOnClickListener(null)
        } else {
            // a Flint ad's item wraps the content item it promotes
            val content = item.refersTo ?: item
            titleView.text = content.title
            ViewUtils.setTextOrGone(advertiserView, content.sponsoredBy ?: content.sponsor)
            callToActionView.visibility = View.GONE
            imageManager.load(content.availableImage).into(imageView)
            itemView.setOnClickListener { adListener.onAdClicked(ad, it) }
        }
        itemView.setOnLongClickListener { view ->
            if (BoardAdHelper.isAdReportButtonEnabled()) {
                BoardAdHelper.showReportAdDialog(view.activityFromView(), section, item, view)
            }
            true
        }
        adListener.onAdShown(ad)
    }

    companion object {
        fun create(parent: ViewGroup, adListener: AdEvents.AdListener, isDfp: Boolean, pageHeight: Int) = ConstructedNativeAdViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.constructed_native_ad, parent, false), adListener, isDfp, pageHeight)
    }
}

/** The place of a video ad that floats over the feed: an empty row the floating view's size. */
class ShadowAdViewHolder(parent: ViewGroup) : PackageItemHolder(FrameLayout(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {
    override fun bind(packageItem: PackageItem, section: Section) {
        val floater = (packageItem as AdItem<*>).adItemData.floater as? View
        itemView.layoutParams = itemView.layoutParams.apply { height = floater?.height?.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT }
    }
}
