/*
 * Fetches ads for a feed one page at a time, turns them into AdHolder streams and hands each ready
 * holder to the tryToPlaceAd callback. fetchAd checks several gates, then asks Flint or DFP for an
 * ad, and subscribeToAds runs the result through handleMraidAd, chooseAdLoader and onAdPlaced.
 * State shared across calls is pageIndex (the ad position sent with requests), prefetchedAd, the
 * canFetch gate, the single loadSubscription and the per-ad impression flags. advancePage moves to
 * the next slot, discardUnseenAds drops ads past the reader, and reset and destroy clear the
 * state. A preference timestamp caps how often persistent video ads are allowed.
 */
package flipboard.service

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import app.R
import ads.AdQueryConfig
import ads.OmSession
import com.google.android.gms.ads.nativead.NativeAd
import app.ui.NativeAdHelper
import app.ui.SnackbarHelper
import app.ui.VideoSupport
import util.logNonFatal
import flipboard.activities.FlipboardActivity
import flipboard.gui.BaseItemViewHolder
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.MraidAdView
import flipboard.gui.ToastUtil
import flipboard.gui.board.AdHelper
import flipboard.gui.board.AdViewRecycler
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.section.item.AdCardLayout
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.service.AdTracker.AdHolder
import flipboard.service.AdTracker.TrackingEvent
import flipboard.service.FlintAdService.fetchSectionAds
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import reactive.ObserverAdapter
import util.asAdObservable
import util.asAdsObservable
import util.asTrackedObservable
import util.contentHeight
import util.getStringOrNull
import video.PersistentVideoSupport
import java.util.HashMap
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlin.math.min

/** Fetches and paces ads for a feed and hands them to [tryToPlaceAd]. */
class BriefingAdManager(
        private val activity: FlipboardActivity,
        val fromBriefing: Boolean,
        private val adLimit: Int = -1,
        private val adQueryConfig: AdQueryConfig,
        private val getPlacedAds: () -> TreeMap<Int, AdHolder>,
        private val tryToPlaceAd: (AdHolder) -> Unit
) {

    /**
     * Counts the pages advanced by advancePage. Requests send pageIndex + 1 as the ad position,
     * and isAdLimitReached compares it with adLimit.
     */
    private var pageIndex: Int = 0
    /**
     * Holds the last holder delivered by onAdPlaced. While it is set, a fetchAd call that passes
     * the gates offers it to tryToPlaceAd again instead of making a new request. advancePage and
     * discardUnseenAds clear it.
     */
    private var prefetchedAd: AdHolder? = null
    /**
     * True when more than the cap's seconds have passed since markPersistentVideoSeen stored a
     * time. A missing timestamp reads as 0, so the cap passes until a video has been seen.
     */
    private val isPersistentVideoFrequencyCapPassed: Boolean
        get() {
        val timeout: Int = globalPrefs.getStringOrNull("pref_key_persistent_video_ad_frequency_cap_override")
                ?.toInt()
                ?: -1
        // -1 means the preference holds no override, so the AppConfig timeout applies; any other
        // parsed value replaces it.
        val timeoutSeconds = when {
            timeout == -1 -> {
                AppConfig.get().showPersistentVideoTimeoutSeconds
            }
            else -> {
                timeout
            }
        }.toLong()

        val now = System.currentTimeMillis()
        // Example: cap 300 s, last seen 200 s ago: 200000 > 300000 is false, so persistent video
        // stays disabled for another 100 s.
        return now - globalPrefs.getLong(KEY_LAST_PERSISTENT_VIDEO_AD_SEEN, 0) > timeoutSeconds * 1000
    }
    /**
     * An adLimit of -1 means no limit. With adLimit 3, the limit is reached once advancePage has
     * raised pageIndex to 3, and fetchAd then stops requesting.
     */
    private val isAdLimitReached: Boolean get() = adLimit != -1 && pageIndex >= adLimit

    /**
     * Returns the index of the most recently placed ad, or -1 if there are no placed ads yet.
     */
    fun lastPlacedAdIndex(): Int = getPlacedAds().lastEntry()?.key ?: -1
    /**
     * Property form of lastPlacedAdIndex(), read fresh from the callback's map on every access.
     */
    val lastPlacedAdIndex: Int get() = lastPlacedAdIndex()

    /**
     * Placed ads between [startIndex] and [endIndex].
     * Follows the same behavior as
     * [java.util.NavigableMap.subMap].
     */
    fun getPlacedAdsInRange(startIndex: Int, startInclusive: Boolean, endIndex: Int, endInclusive: Boolean): Map<Int, AdHolder> {
        return getPlacedAds().subMap(startIndex, startInclusive, endIndex, endInclusive)
    }

    // Per-ad flags, created on first lookup.
    private val impressionFlags = HashMap<Ad, BooleanArray>()

    /**
     * Creates a five-slot all-false array the first time an ad is looked up and returns that same
     * array afterwards, so callers change flags in place. Lookup follows Ad's equals/hashCode, and
     * reset empties the table.
     */
    fun getImpressionFlags(ad: Ad): BooleanArray {
        var result = impressionFlags[ad]
        if (result == null) {
            result = booleanArrayOf(false, false, false, false, false)
            impressionFlags[ad] = result
        }
        return result
    }

    /**
     * Gate checked first by fetchAd. The brand-safety replacement and the VAST and persistent
     * video loaders set it to false. allowFetch, reset and chooseAdLoader's plain branch set it
     * back to true.
     */
    private var canFetch = true

    /**
     * Non-null while a request chain is active, which makes fetchAd skip. clearSubscription sets
     * it back to null when the chain ends or is disposed.
     */
    private var loadSubscription: Disposable? = null

    /**
     * Registered by loadPersistentVideoAd as the floater's dismiss callback, so fetching resumes
     * after the video is closed.
     */
    fun allowFetch() {
        canFetch = true
    }

    /**
     * Moves to the next ad position and drops the prefetched ad, so the next fetchAd makes a real
     * request.
     */
    fun advancePage() {
        pageIndex++
        prefetchedAd = null
    }

    /**
     * Removes the floater and recycles the view of a placed ad. It then re-runs placement either
     * with the holder's Flint backup ad or with the same ad turned into a no-ad, and logs a
     * brand_safety_ad_dropped analytics event. Both replacements use pageIndex + 1 and no
     * neighboring URLs.
     */
    fun replaceWithBrandSafetyAd(adHolder: AdHolder, section: Section, floatingViewCoordinator: FloatingViewCoordinator) {
        floatingViewCoordinator.removeFloater(adHolder.ad.getPosition())
        AdViewRecycler.recycle(adHolder)
        val flintAdData = adHolder.flintBackupAd
        val adType: String
        val ads = if (flintAdData != null) {
            // Blocks new fetches. chooseAdLoader sets canFetch back to true when the replacement
            // goes through its plain branch, that is, when it is neither a VAST nor a persistent
            // video ad.
            canFetch = false
            AdTracker.log.d("> Replacing it with the Flint backup Ad")
            flintAdData.impressionReason = "brand_safety_flint_ad"
            adType = "brand_safety_flint_ad"
            NativeAdHelper.buildAdObservableWithUrls(ads = listOf(flintAdData),
                    flintPlacement = 0,
                    boundsHeight = 0,
                    fromBriefing = fromBriefing,
                    isPersistentVideoEnabled = isPersistentVideoFrequencyCapPassed,
                    isOnDemandAdsLoadImmediately = true,
                    adQueryConfig = adQueryConfig,
                    urls = emptyList(),
                    section = section,
                    pageIndex = pageIndex + 1)
        } else {
            canFetch = false
            AdTracker.log.d("> Replacing it with a no-ad")
            // The original Ad object is changed in place: its item is cleared and its type becomes
            // no-ad, so the slot is filled with an empty ad.
            adHolder.ad.apply {
                impressionReason = "brand_safety_dropped"
                ad_type = "no-ad"
                item = null
            }
            adType = "brand_safety_dropped"
            NativeAdHelper.buildAdObservableWithUrls(ads = listOf(adHolder.ad),
                    flintPlacement = 0,
                    boundsHeight = 0,
                    fromBriefing = fromBriefing,
                    isPersistentVideoEnabled = isPersistentVideoFrequencyCapPassed,
                    isOnDemandAdsLoadImmediately = true,
                    adQueryConfig = adQueryConfig,
                    urls = emptyList(),
                    section = section,
                    pageIndex = pageIndex + 1)
        }

        // subscribeToAds disposes any request still in flight before subscribing, so the
        // replacement takes over the single loadSubscription.
        subscribeToAds(ads, section, floatingViewCoordinator = floatingViewCoordinator)
        val params = Bundle()
        params.putString("content", adHolder.ad.sub_type)
        // On the no-ad path the item was just set to null, so content_type is always logged as an
        // empty string there.
        params.putString("content_type", adHolder.ad.item?.type ?: "")
        params.putString("method", adType)
        FlipboardManager.instance.analyticsLogger.logEvent("brand_safety_ad_dropped", params)
    }

    /**
     * Returns the indices of placed ads with web views that lie strictly before both the first
     * visible item and the last placed ad. Example: ads at 3, 8 and 15 with first visible 10 give
     * headMap(10), so only 3 and 8 are checked.
     */
    fun getWebViewAdIndices(currentFirstVisibleItemIndex: Int): Set<Int> {
        val lastPlacedAdIndex = lastPlacedAdIndex()
        if (lastPlacedAdIndex < 0) {
            return emptySet()
        }
        val placedAdsInRange = getPlacedAds()
                .headMap(min(currentFirstVisibleItemIndex, lastPlacedAdIndex), false)
                .filter { (_, value) -> value.ad.item?.isAdWithWebView() == true }
        return if (placedAdsInRange.isEmpty()) {
            emptySet()
        } else {
            placedAdsInRange.keys
        }
    }

    /**
     * Resets the page counter and recycles only the placed ads whose views can hold web views. The
     * entries stay in the placed-ad map, and prefetchedAd is left as it is.
     */
    fun reset() {
        pageIndex = 0

        // These are the ads which need to be recycled since they can contain webviews.
        val adsToRecycle = getPlacedAds()
                .values
                .filter { it.ad.item?.isAdWithWebView() == true }
        adsToRecycle.forEach { AdViewRecycler.recycle(it) }

        impressionFlags.clear()
        canFetch = true
    }

    /**
     * Does nothing for an ad already marked impressionLogged. Otherwise it sends the tracking
     * event and posts an ActionInvoker carrying the optional OM session.
     */
    fun logImpression(ad: Ad, trackingUrls: List<String>?, event: TrackingEvent, omSession: OmSession? = null, adView: View? = null) {
            if (!ad.impressionLogged) {
            AdTracker.trackEvent(ad.getImpressionValue(), event, trackingUrls, fromBriefing, ad, adView)
            FlipboardManager.instance.post(ActionInvoker(omSession))
        }
    }

    /**
     * Starts at most one ad request and only when every gate passes: ads enabled, canFetch set, no
     * active subscription, the last placed ad not past the last viewable item, the ad limit not
     * reached and, outside briefing, enough items since the last ad. Any gate that fails returns
     * silently.
     */
    fun fetchAd(section: Section, adQueryFeedId: String, firstVisibleItemIndex: Int, boundsHeight: Int, lastViewableItemIndex: Int,
                itemsSinceLastAd: Int, flintFreqCapPassed: Boolean, floatingViewCoordinator: FloatingViewCoordinator,
                adNeighboringUrlsProvider: (() -> List<String>)?, brandSafetyKeysProvider: (() -> BrandSafetyTargetingKeys?)?) {
        if (FlipboardManager.instance.isAdsDisabled) {
            return
        }

        val isThereAnOngoingAdRequest = loadSubscription != null
        // Example: last placed ad at 12 and last viewable item at 10 means the reader has not
        // reached the newest ad yet, so no fetch happens.
        val isItTooSoonToFetchMoreAds = lastPlacedAdIndex() > lastViewableItemIndex
        if (canFetch && !isThereAnOngoingAdRequest && !isItTooSoonToFetchMoreAds && !isAdLimitReached) {
            // A ready prefetched ad is offered again and the method returns without starting a
            // request.
            prefetchedAd?.let { tryToPlaceAd(it); return }

            val pacing = getAdPacing(section.remoteId)
            val prep = AdHelper.getAdPrepNgl()
            if (!fromBriefing) {
                // Example: pacing 6 and prep 2 give 4 items between ads. prep -1 gives 0. prep 8
                // gives -2, which is raised to 0. prep -3 gives 9, which is capped at 6.
                val minItemsBetweenAds = if (prep == -1) 0 else (pacing - prep).coerceIn(0, pacing)
                if (AdTracker.log.isEnabled) {
                    Log.d(AdTracker.log.tag(), "Ad prep = $prep, Ad pacing = $pacing, items shown since last ad = $itemsSinceLastAd")
                }
                // Briefing feeds skip this spacing check entirely.
                if (itemsSinceLastAd < minItemsBetweenAds) {
                    return
                }
            }

            val brandSafetyTags = if (AdHelper.isBrandSafetyEnabled(fromBriefing)) {
                // With brand safety on, a missing provider or a null result abandons the whole
                // fetch rather than requesting an untargeted ad.
                val brandSafetyKeys = brandSafetyKeysProvider?.invoke() ?: return
                if (AdTracker.log.isEnabled) {
                    Log.d(AdTracker.log.tag(), "Brand Safety tags ${brandSafetyKeys.tags}, " +
                            "Keywords: ${brandSafetyKeys.keywords}, " +
                            "Adjacent topics: ${brandSafetyKeys.adjacentTopics}, " +
                            "Content Urls: ${brandSafetyKeys.contentUrls}")
                }
                brandSafetyKeys
            } else {
                null
            }

            val neighboringUrls = adNeighboringUrlsProvider?.invoke() ?: emptyList()
            AdTracker.log.d("[Neighboring URLs] ${neighboringUrls.joinToString()}")

            // Debug preference that shows a toast with the pacing numbers for each request.
            if (globalPrefs.getBoolean("pref_key_enable_ad_fetch_toast", false)) {
                val message = if (fromBriefing) {
                    "Fetching next ad"
                } else {
                    "Fetching next ad after $itemsSinceLastAd items since last ad, Ad Prep=$prep Ad Pacing=$pacing"
                }
                ToastUtil.show(activity, message)
            }
            // Used by createAdsResult to record on each returned ad how long the request took.
            val loadStartTime = System.currentTimeMillis()
            val adObservable: Observable<AdHolder> =
                    if (globalPrefs.getBoolean("pref_key_enable_dfp_direct_request", false)) {
                        if (AdTracker.log.isEnabled) {
                            Log.d(AdTracker.log.tag(), "Requesting an Ad from DFP")
                        }
                        val ad = Ad().apply {
                            ad_type = "native"
                            sub_type = "dfp_redirect"
                            item = FeedItem().apply {
                                type = "dfp-redirect"
                            }
                        }
                        val ads = listOf(ad).apply {
                            forEach { it.min_items_before_shown = pacing }
                            forEach { it.min_pages_before_shown = pacing }
                        }
                        NativeAdHelper.buildAdObservableWithUrls(ads = ads,
                                flintPlacement = firstVisibleItemIndex,
                                boundsHeight = boundsHeight,
                                fromBriefing = fromBriefing,
                                isPersistentVideoEnabled = isPersistentVideoFrequencyCapPassed,
                                isOnDemandAdsLoadImmediately = true,
                                adQueryConfig = adQueryConfig,
                                urls = neighboringUrls,
                                section = section,
                                pageIndex = pageIndex + 1,
                                brandSafetyTags = brandSafetyTags)
                    } else {
                        if (AdTracker.log.isEnabled) {
                            Log.d(AdTracker.log.tag(), "Requesting an Ad from Flint")
                        }
                        // Flint path. requireAds turns an empty or null ad list into an error, so
                        // nothing reaches placement and the chain ends, which clears
                        // loadSubscription.
                        fetchSectionAds(adQueryFeedId, null, null, 0, null, null, null, null, null, null, null,
                                fromBriefing, true,
                                AdHelper.buildAdRequestParams(isScrolling = true, fromBriefing = fromBriefing,
                                        adPosition = pageIndex + 1, canPlaceVideoAd = isPersistentVideoFrequencyCapPassed,
                                        adUnit = section.meta.adHints?.let { NativeAdHelper.findDfpAdUnit(it) },
                                        brandSafetyTargetingKeys = brandSafetyTags),
                                isPersistentVideoFrequencyCapPassed)
                                .asAdsObservable()
                                .doOnNext(Companion::requireAds)
                                .map(Companion::getAds)
                                .flatMap { ads -> createAdsResult(firstVisibleItemIndex, boundsHeight, this, section, brandSafetyTags, neighboringUrls, loadStartTime, ads) }
                    }
            // boundsHeight goes into subscribeToAds' boundsWidth parameter, and from there it
            // reaches handleMraidAd and chooseAdLoader as their boundsHeight.
            subscribeToAds(adObservable, section, boundsHeight, flintFreqCapPassed, floatingViewCoordinator)
        }
    }

    /**
     * RxJava's doFinally also runs on dispose, so disposing here clears loadSubscription through
     * clearSubscription.
     */
    fun destroy() {
        reset()
        loadSubscription?.dispose()
    }

    /**
     * Removes the prefetched ad and all placed ads after [lastItemShownPosition], logs them as unplaced
     * and returns the indices of the removed placed ads.
     */
    fun discardUnseenAds(lastItemShownPosition: Int): Set<Int> {
        // tailMap is exclusive and acts as a view, so clearing it removes the entries from the
        // callback's map. Example: ads at 4, 9 and 14 with lastItemShownPosition 9 remove only 14.
        SnackbarHelper.trace("AdManager:discardUnseenAds")
        // Clear ads for indexes that have not yet been shown.
        val removedAdIndices = mutableSetOf<Int>()
        val adsToLog = ArrayList<AdHolder>()
        val fetchedFutureAd = prefetchedAd
        if (fetchedFutureAd != null) {
            adsToLog.add(fetchedFutureAd)
        }
        prefetchedAd = null
        getPlacedAds()
                .tailMap(lastItemShownPosition, false)
                .apply {
                    entries.forEach {
                        removedAdIndices.add(it.key)
                        adsToLog.add(it.value)
                        AdViewRecycler.recycle(it.value)
                    }
                    clear()
                }
        // Each dropped ad is reported as UNPLACED. Ads already marked impressionLogged are skipped
        // by logImpression.
        adsToLog.forEach { logImpression(it.ad, it.ad.impression_tracking_urls, TrackingEvent.UNPLACED) }
        return removedAdIndices
    }

    /**
     * Pacing depends on the current pageIndex, so it can change after each advancePage.
     */
    fun getAdPacing(sectionId: String): Int {
        return AdTracker.getPacing(sectionId, pageIndex, true, false)
    }

    /**
     * Runs one request chain: MRAID view loading, then the video loader choice, then placement
     * through onAdPlaced. Pacing is read once when the chain is subscribed, and the subscription
     * clears itself when the chain finishes.
     */
    private fun subscribeToAds(adObservable: Observable<AdHolder>, section: Section, boundsWidth: Int = 0, flintFreqCapPassed: Boolean = false, floatingViewCoordinator: FloatingViewCoordinator) {
        val pacing = getAdPacing(section.remoteId)
        // Keeps at most one chain alive. fetchAd checks for an active chain first, but
        // replaceWithBrandSafetyAd does not, so its call ends any running request here.
        loadSubscription?.dispose()
        loadSubscription = adObservable
                .flatMap { handleMraidAd(this, boundsWidth, it) }
                .asTrackedObservable()
                .flatMap { chooseAdLoader(flintFreqCapPassed, this, floatingViewCoordinator, section, boundsWidth, it) }
                .doOnNext { onAdPlaced(this, pacing, it) }
                .doFinally { clearSubscription(this) }
                .subscribeWith(ObserverAdapter<AdHolder>())
    }

    companion object {
        /**
         * Preference key for the wall-clock millis when a persistent video session last began,
         * read by the frequency cap.
         */
        private const val KEY_LAST_PERSISTENT_VIDEO_AD_SEEN = "last_persistent_video_ad_seen"
        fun isPersistentVideoSupported(): Boolean = PersistentVideoSupport.isSupported()
        fun isBriefingDfpPersistentVideoEnabled(): Boolean = ConfigSettings.getConfigSetting().enableBriefingDfpPersistentVideoAds

        /** VAST video ads play in a floating view, which needs persistent video support. */
        @JvmStatic
        fun isVastEnabled(): Boolean = isPersistentVideoSupported()

        @JvmStatic
        fun isDfpVideoEnabled(): Boolean = isBriefingDfpPersistentVideoEnabled()

        /** Whether this device can play video ads by themselves (the user's autoplay choice aside). */
        @JvmStatic
        fun canAutoplay(): Boolean = isPersistentVideoSupported() && VideoSupport.isVideoEnabled()
        /**
         * Stores the current time, which restarts the persistent video cap window.
         */
        fun markPersistentVideoSeen() = globalPrefs.edit {
            putLong(KEY_LAST_PERSISTENT_VIDEO_AD_SEEN, System.currentTimeMillis())
        }

        /**
         * Removing the key makes getLong fall back to 0, so the cap passes on the next check.
         */
        fun clearPersistentVideoSeen() = globalPrefs.edit { remove(KEY_LAST_PERSISTENT_VIDEO_AD_SEEN) }

        /**
         * Stamps loadingTime on every ad. If the first ad that is not a dfp_redirect has a
         * non-null flcpm, it builds through buildAdObservable with no neighboring URLs and
         * boundsHeight as imageParamMaxWidth. Otherwise, including when no such ad exists, it uses
         * buildAdObservableWithUrls with the neighboring URLs.
         */
        private fun createAdsResult(firstVisibleItemIndex: Int, boundsHeight: Int, manager: BriefingAdManager,
                                    section: Section, brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
                                    neighboringUrls: List<String>, loadStartTime: Long,
                                    ads: List<Ad>) =
                ads.apply { forEach { it.loadingTime = System.currentTimeMillis() - loadStartTime } }
                        .let { ads ->
                            ads.firstOrNull { it.sub_type != "dfp_redirect" }
                                    ?.flcpm
                                    ?.let {
                                        NativeAdHelper.buildAdObservable(ads = ads, flintPlacement = firstVisibleItemIndex,
                                                imageParamMaxWidth = boundsHeight,
                                                fromBriefing = manager.fromBriefing,
                                                isPersistentVideoEnabled = manager.isPersistentVideoFrequencyCapPassed,
                                                isOnDemandAdsLoadImmediately = true,
                                                adQueryConfig = manager.adQueryConfig,
                                                urls = emptyList(),
                                                section = section, pageIndex = manager.pageIndex + 1,
                                                brandSafetyTags = brandSafetyTargetingKeys)
                                    }
                                    ?: NativeAdHelper.buildAdObservableWithUrls(ads, firstVisibleItemIndex, boundsHeight, manager.fromBriefing,
                                            isPersistentVideoEnabled = manager.isPersistentVideoFrequencyCapPassed, isOnDemandAdsLoadImmediately = true,
                                            adQueryConfig = manager.adQueryConfig,
                                            urls = neighboringUrls, section = section,
                                            pageIndex = manager.pageIndex + 1, brandSafetyTags = brandSafetyTargetingKeys)
                        }

        /**
         * Runs in doOnNext, so the exception becomes an error in the stream instead of passing an
         * empty list to getAds.
         */
        private fun requireAds(flintObject: FlintObject) {
            if (flintObject.ads.isNullOrEmpty()) {
                throw RuntimeException("No ads in result object")
            }
        }

        /**
         * Non-empty whenever it is reached through fetchAd, because requireAds has already checked
         * the list.
         */
        private fun getAds(flintObject: FlintObject) = flintObject.ads

        /**
         * For a valid standard MRAID ad, loads its view into [adHolder] and emits the holder once the view
         * has loaded, logging the ad as unplaced on error or timeout. Otherwise, the input [adHolder] is emitted.
         */
        private fun handleMraidAd(manager: BriefingAdManager, boundsHeight: Int, adHolder: AdHolder): Observable<AdHolder> {
            val ad = adHolder.ad
            return if (ad.ad_type == "standard"
                    && ad.item?.isMraidAd() == true
                    && ad.isValid) {
                Observable.create<AdHolder> { loadMraidView(adHolder, manager, boundsHeight, ad, it) }
                        .asAdObservable()
                        .timeout(AppConfig.get().briefingMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS)
                        .doOnError {
                            // doOnError only observes the error, so the error still ends the chain
                            // after the ad has been logged as unplaced.
                            onMraidError(manager, ad, it)
                        }
            } else {
                Observable.just(adHolder)
            }
        }

        /**
         * The view gets a content height only outside briefing. The emitter completes only from
         * onMraidViewLoaded, so a view that never loads is ended by the timeout in handleMraidAd.
         */
        private fun loadMraidView(adHolder: AdHolder, manager: BriefingAdManager, boundsHeight: Int, ad: Ad, emitter: ObservableEmitter<AdHolder>) {
            adHolder.mraidView = MraidAdView(manager.activity, if (!manager.fromBriefing) boundsHeight.contentHeight(manager.activity) else null)
                    .apply {
                        onMraidViewLoaded = {
                            emitter.onNext(adHolder)
                            emitter.onComplete()
                        }
                        setAd(ad.item)
                    }
        }

        /**
         * Reports the MRAID ad as UNPLACED and records the throwable as a non-fatal error.
         */
        private fun onMraidError(manager: BriefingAdManager, ad: Ad, e1: Throwable) {
            manager.logImpression(trackingUrls = ad.impression_tracking_urls, ad = ad, event = TrackingEvent.UNPLACED)
            logNonFatal(e1)
        }

        /**
         * Picks how a holder becomes ready. VAST is checked first, so an ad that is both VAST and
         * DFP persistent video is loaded as VAST. Both video branches also need flintFreqCapPassed
         * to be false and block fetching. Only the persistent video branch registers a dismiss
         * callback that calls allowFetch.
         */
        private fun chooseAdLoader(flintFreqCapPassed: Boolean, manager: BriefingAdManager, floatingViewCoordinator: FloatingViewCoordinator,
                                   section: Section, boundsHeight: Int, adHolder: AdHolder): Observable<AdHolder> {
            val item = adHolder.ad.item
            val nativeAd = item?.dfpUnifiedNativeAd
            val refersTo = item?.refersTo
            return when {
                adHolder.ad.isVast && isPersistentVideoSupported() && !flintFreqCapPassed -> {
                    manager.canFetch = false
                    Observable.create { emitter -> loadVastAd(manager, floatingViewCoordinator, adHolder, section, emitter) }
                }
                adHolder.ad.isDfpPersistentVideo && refersTo != null && isBriefingDfpPersistentVideoEnabled() && !flintFreqCapPassed -> {
                    manager.canFetch = false
                    Observable.create { emitter -> loadPersistentVideoAd(manager, boundsHeight, adHolder, floatingViewCoordinator, item, section, nativeAd, refersTo, emitter) }
                }
                else -> {
                    // Every plain ad reopens fetching, including a brand-safety replacement that
                    // blocked it just before.
                    manager.canFetch = true
                    Observable.just(adHolder)
                }
            }
        }

        /**
         * Builds and binds a video cover view, stores it as the holder's floater and emits the
         * holder once the view has been laid out. If it is already laid out it emits at once;
         * otherwise it waits for the first layout change.
         */
        private fun loadVastAd(manager: BriefingAdManager, floatingViewCoordinator: FloatingViewCoordinator,
                               adHolder: AdHolder, section: Section, emitter: ObservableEmitter<AdHolder>) {
            val style = if (manager.fromBriefing) R.layout.item_video_cover_briefing else R.layout.item_video_cover
            BaseItemViewHolder(manager.activity, style).apply {
                bind(manager, section, adHolder.ad, true)
                adHolder.floater = this
                val baseItemVH = this
                if (ViewCompat.isLaidOut(baseItemVH) && !isLayoutRequested) {
                    emitter.onNext(adHolder)
                    emitter.onComplete()
                } else {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                                                    leftWas: Int, topWas: Int, rightWas: Int, bottomWas: Int) {
                            // The listener removes itself, so the holder is emitted and completed
                            // only once.
                            view.removeOnLayoutChangeListener(this)
                            emitter.onNext(adHolder)
                            emitter.onComplete()
                        }
                    })
                }
                // The layout listener is registered before show, so a layout pass that follows
                // showing the view still emits the holder.
                floatingViewCoordinator.show(baseItemVH, adHolder.ad.position)
            }
        }

        /**
         * Builds a persistent video ad card around the DFP native ad, wires click and impression
         * tracking to the referred item and shows it as a floater. The holder is emitted after
         * layout, as in loadVastAd.
         */
        private fun loadPersistentVideoAd(manager: BriefingAdManager, boundsHeight: Int, adHolder: AdHolder,
                                          floatingViewCoordinator: FloatingViewCoordinator,
                                          item: FeedItem?,
                                          section: Section, ad: NativeAd?,
                                          relatedItem: FeedItem,
                                          emitter: ObservableEmitter<AdHolder>) {
            val bottomPadding = manager.activity.resources.getDimensionPixelSize(R.dimen.persistent_video_ad_vertical_padding)
            val resId = if (manager.fromBriefing) R.layout.item_persistent_video_ad_briefing else R.layout.item_persistent_video_ad
            val height = if (!manager.fromBriefing) boundsHeight.contentHeight(manager.activity) else null
            val adLayout = AdCardLayout.create(manager.activity, resId, true, contentHeight = height)
            val nativeAdView = adLayout.nativeAdView
            if (!manager.fromBriefing) {
                // Only the feed layout gets the vertical padding, applied to both top and bottom;
                // briefing keeps the layout's own padding.
                nativeAdView.setPadding(nativeAdView.paddingLeft, bottomPadding, nativeAdView.paddingRight, bottomPadding)
            }
            nativeAdView.setNativeAd(ad)
            adLayout.bind(item, section)
            adLayout.setOnClickListener { trackClick(relatedItem) }
            // The logged check reads adHolder.ad, but the impression is logged for the referred
            // item's Flint ad. Beginning a session also restarts the persistent video frequency
            // cap.
            adLayout.setOnSessionBegun {
                if (!adHolder.ad.impressionLogged) {
                    markPersistentVideoSeen()
                    relatedItem.flintAd?.also { ad ->
                        manager.logImpression(trackingUrls = ad.impression_tracking_urls, ad = ad, event = TrackingEvent.IMPRESSION)
                    }
                }
            }
            // The floater is stored on the holder before the layout check, so the holder already
            // carries it when it is emitted.
            val data = adLayout.createFloater().also { adHolder.floater = it }
            val view = data.view
            if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
                emitter.onNext(adHolder)
                emitter.onComplete()
            } else {
                view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                                leftWas: Int, topWas: Int, rightWas: Int, bottomWas: Int) {
                        v.removeOnLayoutChangeListener(this)
                        emitter.onNext(adHolder)
                        emitter.onComplete()
                    }
                })
            }
            // Dismissing the floater calls allowFetch, ending the fetch block set in
            // chooseAdLoader.
            floatingViewCoordinator.show(data, adHolder.ad.position)
            floatingViewCoordinator.onDismissed {
                manager.allowFetch()
            }
        }

        /**
         * Click tracking uses the referred item's click value, tracking URLs and Flint ad, always
         * with fromBriefing set to true.
         */
        private fun trackClick(item: FeedItem) {
            AdTracker.trackClick(clickValue = item.getClickValue(), trackingUrls = item.clickTrackingUrls, ad = item.flintAd, fromBriefing = true)
        }

        /**
         * Sets both minimum fields to the pacing read at subscription time. The holder is stored
         * as prefetchedAd before tryToPlaceAd runs, so it is offered again on later fetches until
         * advancePage or discardUnseenAds clears it.
         */
        private fun onAdPlaced(manager: BriefingAdManager, pacing: Int, h: AdHolder) {
            with(h.ad) {
                min_items_before_shown = pacing
                min_pages_before_shown = pacing
            }
            manager.prefetchedAd = h
            manager.tryToPlaceAd(h)
        }

        /**
         * Runs from doFinally on completion, error or dispose, so the next fetchAd can start a new
         * request.
         */
        private fun clearSubscription(manager: BriefingAdManager) {
            manager.loadSubscription = null
        }
    }
}
