/*
 * Shows one ad feed item as a card. bind stores the item and binds the card layout, plus a
 * wrapping NativeAdView for unified native ads. It also wires click, page-offset and session-begun
 * callbacks on the layout. Viewability runs through an OmSession kept in a field, which the
 * page-offset callback starts and ends as the page enters or leaves zero offset. bind must run
 * before getItem, because adItem is lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.Section
import app.resources.ViewResourceIds
import util.activityFromView
import util.logNonFatal
import ads.OmSession

class AdItemView(
        private val context: Context,
        isDfpUnifiedNativeAd: Boolean
) : AdItemHost {

    private val sidePadding = context.resources.getDimensionPixelSize(ViewResourceIds.itemSidePadding)
    private val bottomPadding = context.resources.getDimensionPixelSize(ViewResourceIds.itemBottomPadding)

    private lateinit var adItem: FeedItem

    private val layout = AdCardLayout.create(context, isItemView = true).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // When the NativeAdView wrapper exists, it carries the padding instead, so only one of the
        // two views is padded.
        if (!isDfpUnifiedNativeAd) {
            setPadding(sidePadding, sidePadding, sidePadding, bottomPadding)
        }
    }

    // Unified native ads are wrapped in a NativeAdView that stays hidden until the session begins
    private val nativeAdView = if (isDfpUnifiedNativeAd) layout.createNativeAdView().apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setPadding(sidePadding, sidePadding, sidePadding, bottomPadding)

        visibility = View.GONE
    } else {
        null
    }

    /**
     * getView returns the wrapper when there is one, otherwise the card itself.
     */
    private val rootView = nativeAdView ?: layout
    private var pageVisible: Boolean = false
    private var viewabilitySession: OmSession? = null

    override fun setClickListener(viewId: Int, onClickListener: View.OnClickListener) {
        // no-op
    }

    override fun canScroll(offset: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return adItem
    }

    override fun getView(): ViewGroup {
        return rootView
    }

    private var adData: AdTracker.AdItemData? = null

    /** The ad (and its asset) this view shows in [section]. */
    fun setAdData(section: Section, adData: AdTracker.AdItemData) {
        this.adData = adData
    }

    override fun hasCustomAnimation(): Boolean {
        return false
    }

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (item == null) {
            return
        }

        adItem = item

        // An item without refersTo is still stored in adItem but gets no binding, listeners or
        // viewability.
        val refersTo = item.refersTo ?: return

        nativeAdView?.setNativeAd(adItem.dfpUnifiedNativeAd)
        layout.bind(adItem, section)

        // Only plain flint ads handle clicks here by opening and tracking the click URL. Other
        // kinds get the listener cleared, so one set by an earlier bind does not survive.
        if (nativeAdView == null && !refersTo.isDfpCustomTemplateAd()) {
            layout.setOnClickListener {
                AdTracker.openClickUrl(layout.activityFromView(), section, refersTo.flintAd, refersTo.sourceURL)
                AdTracker.trackClick(refersTo.clickValue, refersTo.clickTrackingUrls, refersTo.flintAd, false)
            }
        } else {
            layout.setOnClickListener(null)
        }

        // Acts only on edges of pageVisible. On false→true with a session, it starts the session
        // and reports an impression. On true→false, it ends the session and creates a new one for
        // the next visit. A repeated state only updates the flag.
        layout.setOnPageOffsetChanged { offsetZero ->
            viewabilitySession?.let { session ->
                when {
                    !pageVisible && offsetZero -> {
                        session.start()
                        session.impressionOccurred()
                    }
                    pageVisible && !offsetZero -> {
                        session.end()
                        initViewability()
                    }
                }
            }
            pageVisible = offsetZero
        }

        layout.setOnSessionBegun {
            nativeAdView?.visibility = View.VISIBLE

            val flintAd = adItem.flintAd ?: return@setOnSessionBegun
            if (adItem.dfpNativeCustomTemplateAd != null) {
                AdTracker.trackEvent(flintAd.impressionValue, AdTracker.TrackingEvent.IMPRESSION, flintAd.impression_tracking_urls, false, flintAd, layout)
            }
        }

        // The "facebook" and "native_adx" sub-types get no OmSession here, but a null sub_type
        // does.
        val subType = adItem.flintAd?.sub_type
        if (subType != "facebook" && subType != "native_adx") {
            initViewability()
        }

        val adFormat = adItem.dfpNativeCustomTemplateAd?.customFormatId
        // Every custom template ad except that one format id starts display open measurement on
        // rootView.
        if (adFormat != null && adFormat != "11863818") {
            try {
                adItem.dfpNativeCustomTemplateAd?.displayOpenMeasurement?.run {
                    setView(rootView)
                    start()
                }
            } catch (e: Exception) {
                val ad = adItem.dfpNativeCustomTemplateAd ?: return
                // A failure is logged with each asset name and its text, followed by the format
                // id, and is not rethrown.
                e.logNonFatal(ad.availableAssetNames.joinToString("-") { "$it : ${ad.getText(it)}" } + " - " + ad.customFormatId)
            }
        }
    }

    private fun initViewability() {
        // Without verification scripts this returns and leaves viewabilitySession as it was.
        val omSdk = adItem.flintAd?.vendor_verification_scripts ?: return

        // The session measures the card layout, not the NativeAdView wrapper.
        viewabilitySession = OmSession.create(layout, context, omSdk, false)
    }
}
