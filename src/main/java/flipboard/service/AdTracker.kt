package flipboard.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import app.ui.Logger
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Reports what happens to ads: impressions and clicks to the Flint ad server, and hits on the
 * tracking urls (impression, viewed, metric urls) the ads come with.
 */
object AdTracker {
    @JvmField
    val log: Logger = Logger.create("ads")

    enum class TrackingEvent(val value: String) {
        IMPRESSION("impression"), SKIPPED("skipped"), VIEWED("viewed"), CLICK("click"), UNPLACED("unplaced")
    }

    /** An ad placed (or to be placed) in a feed. */
    open class AdItemData(val ad: Ad) {
        /** The asset of [ad] that a page shows. */
        var asset: Ad.Asset? = null

        constructor(ad: Ad, asset: Ad.Asset?) : this(ad) {
            this.asset = asset
        }

        var impressionLogged = false
        var impressionReason: String? = null

        /** The loaded view of a banner or MRAID ad. */
        var view: View? = null

        /** The view (or floater) that shows a video ad over the feed. */
        var floater: Any? = null

        /** The Flint ad to show instead when the ad turns out not to be brand safe. */
        var flintBackupAd: Ad? = null

        /** The brand safety keys of the ad's content, fetched from its brand safety url. */
        var brandSafetyKeys: BrandSafetyKeys? = null

        var mraidView: View?
            get() = view
            set(value) {
                view = value
            }
    }

    class AdHolder(ad: Ad) : AdItemData(ad)

    /**
     * How many items (pages when flipping) come between two ads of a feed: the scrolling (NGL) feed and the
     * flipping one have their own setting.
     */
    @JvmStatic
    fun getPacing(sectionId: String, pageIndex: Int, isNgl: Boolean, fromBriefing: Boolean): Int =
        if (isNgl) AppConfig.settings().adPacingNGL else AppConfig.settings().adPacing

    /** Requests a tracking url; the answer does not matter. */
    @JvmStatic
    fun fireUrl(url: String?) {
        if (url.isNullOrBlank()) return
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            Log.w(Logger.tag(), "Invalid tracking url $url")
            return
        }
        FlipboardManager.instance.networkManager.httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (log.isEnabled()) Log.d(Logger.tag(), "Tracking url failed: $url", e)
            }

            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    /** Requests the urls, with the time the ad was shown for urls that ask for it. */
    @JvmStatic
    fun fireUrl(urls: List<String>?, durationMillis: Long, section: Section?, item: Any?, fromBriefing: Boolean) {
        urls?.forEach { fireUrl(it.replace("{duration}", durationMillis.toString())) }
    }

    @JvmStatic
    fun fireUrl(url: String?, durationMillis: Long, section: Section?, item: Any?, fromBriefing: Boolean) =
        trackViewed(url, durationMillis, section, item, fromBriefing)

    @JvmStatic
    fun fireTrackingUrls(urls: List<String>?) {
        urls?.forEach { fireUrl(it) }
    }

    @JvmStatic
    fun fireTrackingUrls(impressionValue: String?, event: TrackingEvent, trackingUrls: List<String>?, fromBriefing: Boolean, ad: Ad?, view: Any?) =
        trackEvent(impressionValue, event, trackingUrls, fromBriefing, ad, view)

    @JvmStatic
    fun fireThirdPartyUrls(urls: List<String>) = fireTrackingUrls(urls)

    /** Reports an event of the ad to the ad server and requests its tracking urls. */
    @JvmStatic
    fun fireEvent(impressionValue: String?, event: TrackingEvent, trackingUrls: List<String>?, fromBriefing: Boolean, view: Any?, reason: String?) {
        if (impressionValue != null) {
            FlintAdService.fetchImpression(impressionValue, event.value, System.currentTimeMillis(), fromBriefing, reason)
                .subscribe({}, { Log.w(Logger.tag(), "Reporting ad $event failed", it) })
        }
        fireTrackingUrls(trackingUrls)
    }

    @JvmStatic
    fun trackEvent(impressionValue: String?, event: TrackingEvent, trackingUrls: List<String>?, fromBriefing: Boolean, ad: Ad?, view: Any?) {
        fireEvent(impressionValue, event, trackingUrls, fromBriefing, view, null)
        if (event == TrackingEvent.IMPRESSION && ad != null) impressions.onNext(ad)
    }

    private val impressions = PublishSubject.create<Ad>().toSerialized()

    /** The ads whose impressions are reported, as they are. */
    @JvmStatic
    fun observeAds(): Observable<Ad> = impressions

    /** The display pixel of an ad or sponsored item shown on a page. */
    @JvmStatic
    fun trackDisplay(displayUrl: String?, section: Section?, fromBriefing: Boolean, userInitiated: Boolean) =
        fireUrl(displayUrl, 0, section, null, fromBriefing)

    /** The page of a franchise ad was viewed for [pageTimeMs], with [itemCount] items and [impressions] ad impressions. */
    @JvmStatic
    fun trackPageView(viewedUrl: String?, pageTimeMs: Long, itemCount: Int, impressions: Int?, fromBriefing: Boolean) =
        fireUrl(viewedUrl, pageTimeMs, null, null, fromBriefing)

    /** Metric urls (pause, rewind, tap to expand...) of the ad. */
    @JvmStatic
    fun trackMetric(metricUrl: String?, ad: Ad?, fromBriefing: Boolean, userInitiated: Boolean) = fireUrl(metricUrl)

    @JvmStatic
    fun fireInteractionMetric(metricUrl: String?, ad: Ad?, fromBriefing: Boolean, verificationComplete: Boolean) = fireUrl(metricUrl)

    @JvmStatic
    fun firePlaybackMetric(metricUrl: String?, ad: Ad?, fromBriefing: Boolean, verificationComplete: Boolean, viewVisible: Boolean) {
        if (viewVisible) fireUrl(metricUrl)
    }

    /** A playback metric url (loops played, seconds watched) with its [value]. */
    @JvmStatic
    fun trackPlayback(metricUrl: String?, value: Long, ad: Ad?, fromBriefing: Boolean, view: Any?, userInitiated: Boolean) =
        fireUrl(metricUrl?.replace("{value}", value.toString()))

    @JvmStatic
    fun trackComment(metricUrl: String?, ad: Ad?, fromBriefing: Boolean, userInitiated: Boolean) = fireUrl(metricUrl)

    @JvmStatic
    fun trackShare(metricUrl: String?, ad: Ad?, fromBriefing: Boolean, userInitiated: Boolean) = fireUrl(metricUrl)

    @JvmStatic
    fun trackViewed(viewedUrl: String?, viewedTimeMs: Long, section: Section?, item: Any?, fromBriefing: Boolean) =
        fireUrl(viewedUrl?.replace("{duration}", viewedTimeMs.toString()))

    /** Reports a click on the ad to the ad server and requests its click tracking urls. */
    @JvmStatic
    fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad?, dfpAd: Any?, source: String?, fromBriefing: Boolean) =
        fireEvent(clickValue, TrackingEvent.CLICK, clickTrackingUrls, fromBriefing, null, source)

    @JvmStatic
    fun trackClick(ad: Ad?) {
        ad ?: return
        trackClick(ad.clickValue, null, ad, null, null, false)
    }

    @JvmStatic
    fun trackClick(clickValue: String?, trackingUrls: List<String>?, ad: Ad?, fromBriefing: Boolean) =
        trackClick(clickValue, trackingUrls, ad, null, null, fromBriefing)

    @JvmStatic
    fun trackAdClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad?, fromBriefing: Boolean) =
        trackClick(clickValue, clickTrackingUrls, ad, null, null, fromBriefing)

    /** Opens the ad's landing page (its callers report the click). */
    @JvmStatic
    fun openClickUrl(context: Context, section: Section?, ad: Ad?, url: String?) {
        url ?: return
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
