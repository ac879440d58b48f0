/*
 * Loads ads described by the server, mostly through Google Ad Manager, and wraps each result in
 * AdItemData. The public entry points read the limit-ad-tracking flag on an IO thread, then switch
 * to the main thread, where the private buildAdObservable picks a loading path by ad type and
 * builds the targeting map. Each Ad Manager load uses its own serialized ReplaySubject. Format
 * listeners on one AdLoader.Builder fill the holder, link it with attachAdHolder, then emit and
 * complete. Load failures and a configured timeout end the stream with an error, which callers
 * turn into a fallback ad or a no-ad.
 */
package app.ui

import android.content.res.Resources
import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

import ads.AdQueryConfig

import experiments.Experiments

import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.section.item.AdItemView2
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.BrandSafetyKeys
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.Image
import flipboard.service.AdOverrides
import flipboard.service.AdSettings
import flipboard.service.AdTracker
import flipboard.service.AdTracker.AdHolder
import flipboard.service.AdTracker.AdItemData
import flipboard.service.AppConfig
import flipboard.service.AppPreferences
import flipboard.service.AutoplaySettings
import flipboard.service.FlintAdService
import flipboard.service.FlipboardManager
import flipboard.service.Section

import app.settings.ConsentManager

import rx.Holder
import reactive.ObserverAdapter

import io.reactivex.rxjava3.subjects.ReplaySubject
import io.reactivex.rxjava3.subjects.Subject

import util.applyIoSchedulers
import util.applySchedulers
import util.isBundleInstalled
import util.isNotNullOrEmpty
import util.logNonFatal
import util.observeOnMain
import util.subscribeOnIo

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Holds no fields: every load creates its own subject, request and listeners, so concurrent loads
 * share only the global settings, overrides and activity they read.
 */
object NativeAdHelper {
    /**
     * The Ad Manager loader calls this when the promoted collection template is returned. It
     * completes adObservable only when the collection asset is missing; otherwise completion
     * happens later in onCollectionStream, onCollectionCompanionLoaded or one of the error
     * forwarders.
     */
    private fun onPromotedCollectionLoaded(adObservable: Subject<AdItemData>, currentAdHolder: AdItemData,
                                           pageWidthDp: Int, pageHeightDp: Int, nativeCustomTemplateAd: NativeCustomFormatAd) {
        // The tag is the bare app tag for the main log and the app tag plus the log's name
        // otherwise; the message string is only built when the log is enabled.
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(), "DFP promoted collection ad loaded")
            }
        }
        // Every asset passes through nullIfBlank, so "_" or whitespace counts as absent. A
        // non-null FSAUnitID later makes onCollectionStream load a companion redirect ad before it
        // completes.
        val promotedCollectionUnitId = nativeCustomTemplateAd.getText("FSAUnitID")?.toString()?.nullIfBlank()
        val collection = nativeCustomTemplateAd.getText("collection")?.toString()?.nullIfBlank()
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.nullIfBlank()
        val filter = nativeCustomTemplateAd.getText("Filter")?.toString()?.nullIfBlank()
        val lang = nativeCustomTemplateAd.getText("Lang")?.toString()?.nullIfBlank()
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "Promoted Collection data: $collection [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")
            }
        }
        // Without a collection id there is nothing to fetch, so the subject fails at once and the
        // caller's error handling takes over. In loadNetworkAds, for example, the next ad in the
        // list is tried.
        if (collection == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
        } else {
            // applyIoSchedulers moves the fetch off the main thread. Results reach the caller only
            // through the doOnNext and doOnError hooks, which push into adObservable; the
            // subscriber itself does nothing with them.
            FlintAdService.getCollectionWithSection(collection,
                    lineItemId,
                    filter, lang).applyIoSchedulers()
                    .doOnNext { collectionStream ->
                        onCollectionStream(currentAdHolder, nativeCustomTemplateAd, adObservable, pageWidthDp, pageHeightDp, collectionStream, lineItemId, promotedCollectionUnitId)
                    }
                    .doOnError { throwable -> forwardCollectionError(adObservable, throwable) }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * Tap callback required by forCustomFormatAd; it only logs the tapped asset name.
     */
    private fun onPromotedCollectionTap(nativeCustomTemplateAd: NativeCustomFormatAd, assetName: String) {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(), "DFP tap on custom template, label: $assetName")
            }
        }
    }

    /**
     * Used when the companion redirect ad fails. The whole promoted collection is dropped rather
     * than served without its companion, because the error ends adObservable.
     */
    private fun onCollectionError(adObservable: Subject<AdItemData>, throwable: Throwable) {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "promoted collection FSA failed to load, dropping promoted collection")
            }
        }
        adObservable.onError(throwable)
    }

    /** Treats "_" and blank text as missing. */
    private fun String.nullIfBlank(): String? = if (this == "_" || isBlank()) {
        null
    } else {
        this
    }

    /**
     * Picks the first group item that has children, for example a stream [article, group with 0
     * items, group with 3 items] selects the third element. A null stream or no such group fails
     * the subject.
     */
    private fun onCollectionStream(currentAdHolder: AdItemData, nativeCustomTemplateAd: NativeCustomFormatAd,
                                   adObservable: Subject<AdItemData>, pageWidthDp: Int, pageHeightDp: Int,
                                   feedItemStream: FeedItemStream, lineItemId: String? = null,
                                   promotedCollectionUnitId: String? = null) {
        val sectionItem = feedItemStream.stream?.firstOrNull { it.isGroup && it.items.isNotNullOrEmpty() }
        if (sectionItem == null) {
            adObservable.onError(IllegalStateException("no collection is returned"))
        } else {
            // applyPromotedCollectionFields changes the section item in place and returns it, so
            // the ad's item becomes the server's group item with the template's branding added.
            currentAdHolder.ad.item = applyPromotedCollectionFields(sectionItem, nativeCustomTemplateAd)
            currentAdHolder.ad.lineItemId = lineItemId
            // The franchise id and type come from the chosen group item, not from the template.
            currentAdHolder.ad.franchiseId = sectionItem.remoteid
            currentAdHolder.ad.franchiseType = sectionItem.type
            // Must run after ad.item is replaced, because attachAdHolder points the group and each
            // of its children at this holder.
            attachAdHolder(currentAdHolder)
            // Without a companion unit id the collection is complete; emitting and completing here
            // finishes the outer load.
            if (promotedCollectionUnitId == null) {
                adObservable.onNext(currentAdHolder)
                adObservable.onComplete()
            } else {
                // The companion goes through the full getSingleAdObservable pipeline with the unit
                // id kept as given. The outer subject completes only once the companion emits, or
                // fails through onCollectionError.
                loadDfpRedirectAd(null, promotedCollectionUnitId, pageWidthDp, pageHeightDp).applySchedulers()
                        .doOnNext { companionAd ->
                            onCollectionCompanionLoaded(currentAdHolder, adObservable, companionAd)
                        }
                        .doOnError { throwable: Throwable -> onCollectionError(adObservable, throwable) }
                        .subscribe(ObserverAdapter())
            }
        }
    }

    /**
     * Plain pass-through of a collection fetch failure; unlike onCollectionError it does not log.
     */
    private fun forwardCollectionError(adObservable: Subject<AdItemData>, it: Throwable) {
        adObservable.onError(it)
    }

    /**
     * Stores the companion's AdItemData on the collection ad, then ends the outer load with the
     * collection holder, not the companion.
     */
    private fun onCollectionCompanionLoaded(currentAdHolder: AdItemData, adObservable: Subject<AdItemData>, dfpCompanionAd: AdItemData) {
        currentAdHolder.ad.dfp_companion_ad = dfpCompanionAd
        adObservable.onNext(currentAdHolder)
        adObservable.onComplete()
    }

    /**
     * The storyboard counterpart of onPromotedCollectionLoaded. It reads the companion unit from
     * the asset "FSAUnitsID" and the storyboard id from "StoryBoard", and completes only through
     * onStoryboardStream or an error.
     */
    private fun onPromotedStoryboardLoaded(adObservable: Subject<AdItemData>, currentAdHolder: AdItemData,
                                           pageWidthDp: Int, pageHeightDp: Int, nativeCustomTemplateAd: NativeCustomFormatAd) {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(), "DFP promoted storyboard ad loaded")
            }
        }
        val storyboardUnitId = nativeCustomTemplateAd.getText("FSAUnitsID")?.toString()?.nullIfBlank()
        val storyboard = nativeCustomTemplateAd.getText("StoryBoard")?.toString()?.nullIfBlank()
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.nullIfBlank()
        val filter = nativeCustomTemplateAd.getText("Filter")?.toString()?.nullIfBlank()
        val lang = nativeCustomTemplateAd.getText("Lang")?.toString()?.nullIfBlank()
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "Promoted storyboard data: $storyboard [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")
            }
        }
        // A missing or blank storyboard id fails the subject at once, without calling the service.
        if (storyboard.isNullOrBlank()) {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
        } else {
            // The asset values are passed as read, so a missing line item, filter or language goes
            // to the service as null.
            FlintAdService.getStoryboard(storyboard,
                    lineItemId,
                    filter, lang, 1).applyIoSchedulers()
                    .doOnNext { storyboardStream ->
                        onStoryboardStream(currentAdHolder, nativeCustomTemplateAd, adObservable, pageWidthDp, pageHeightDp, storyboardStream, lineItemId, storyboardUnitId)
                    }
                    .doOnError { throwable -> adObservable.onError(throwable) }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * Tap callback for the storyboard template; it only logs.
     */
    private fun onPromotedStoryboardTap(nativeCustomTemplateAd: NativeCustomFormatAd, assetName: String) {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(), "DFP tap on custom template, label: $assetName")
            }
        }
    }

    /**
     * Reached when the storyboard's companion redirect ad fails; the storyboard is dropped by
     * ending adObservable with that error.
     */
    private fun onStoryboardError(adObservable: Subject<AdItemData>, throwable: Throwable) {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "promoted storyboard FSA failed to load, dropping promoted storyboard")
            }
        }
        adObservable.onError(throwable)
    }

    /**
     * Takes the first item flagged isSection, without checking for children as the collection path
     * does. Unlike collections, it does not set franchise fields.
     */
    private fun onStoryboardStream(currentAdHolder: AdItemData, nativeCustomTemplateAd: NativeCustomFormatAd, adObservable: Subject<AdItemData>, pageWidthDp: Int, pageHeightDp: Int, feedItemStream: FeedItemStream, lineItemId: String? = null, storyboardUnitId: String? = null) {
        val sectionItem = feedItemStream.stream?.firstOrNull {
            it.isSection
        }
        if (sectionItem != null) {
            // The section item itself becomes the ad item, with sponsor fields copied from the
            // template.
            currentAdHolder.ad.item = applyStoryboardFields(sectionItem, nativeCustomTemplateAd)
            currentAdHolder.ad.lineItemId = lineItemId
            attachAdHolder(currentAdHolder)
            // No companion unit id means the storyboard is complete here; otherwise completion
            // waits for the companion load below.
            if (storyboardUnitId == null) {
                adObservable.onNext(currentAdHolder)
                adObservable.onComplete()
            } else {
                loadDfpRedirectAd(null, storyboardUnitId, pageWidthDp, pageHeightDp).applySchedulers()
                        .doOnNext {
                            onStoryboardCompanionLoaded(currentAdHolder, adObservable, it)
                        }
                        .doOnError {
                            onStoryboardError(adObservable, it)
                        }
                        .subscribe(ObserverAdapter())
            }
        } else {
            adObservable.onError(IllegalStateException("no storyboard is returned"))
        }
    }

    /**
     * Copies the template's branding onto the server's group item and returns that same object.
     * The template object is kept on the item so later rendering can reach its assets.
     */
    private fun applyPromotedCollectionFields(promotedCollection: FeedItem, nativeCustomTemplateAd: NativeCustomFormatAd): FeedItem {
        val presentedBy = nativeCustomTemplateAd.getText("PresentedBy")?.toString()?.nullIfBlank()
        val logoImage = nativeCustomTemplateAd.getImage("logo")
        val advertiserName = nativeCustomTemplateAd.getText("advertisername")?.toString()?.nullIfBlank()
        val profileId = nativeCustomTemplateAd.getText("ProfileID")?.toString()?.nullIfBlank()
        // The flag is true only when the asset text is exactly "1"; a missing asset, "0" or "true"
        // all give false.
        val brandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"

        promotedCollection.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        promotedCollection.advertiserName = advertiserName
        promotedCollection.presentedBy = presentedBy
        promotedCollection.authorUsername = profileId
        promotedCollection.brandSafetyAd = brandSafetyAd
        // The logo becomes the group header image. Existing render hints are reused so their other
        // settings are kept, and new hints are created only when none exist.
        if (logoImage != null) {
            val groupRenderHints = promotedCollection.groupRenderHints ?: FeedItemRenderHints()
            groupRenderHints.headerImage = Image(null, null, logoImage.uri.toString())
            promotedCollection.groupRenderHints = groupRenderHints
        }
        return promotedCollection
    }

    /**
     * Copies the storyboard template's sponsor text, link, two logos and flags onto the server's
     * section item and returns that same object.
     */
    private fun applyStoryboardFields(storyboardItem: FeedItem, nativeCustomTemplateAd: NativeCustomFormatAd): FeedItem {
        val presentedByText = nativeCustomTemplateAd.getText("Presentedby")?.toString()?.nullIfBlank()
        val sponsoredByLink = nativeCustomTemplateAd.getText("SponsorURL")?.toString()?.nullIfBlank()
        val sponsoredByText = nativeCustomTemplateAd.getText("SponsorName")?.toString()?.nullIfBlank()

        // The dark and light logos are separate assets ("Logo" and "logolightmode"); each is
        // stored as a Uri and stays null when its asset is absent.
        val logoImageDark = nativeCustomTemplateAd.getImage("Logo")?.uri
        val logoImageLight = nativeCustomTemplateAd.getImage("logolightmode")?.uri

        // Both flags are true only for the text "1" after blank handling, so "_" or a missing
        // asset gives false.
        val sponsoredByBrand = nativeCustomTemplateAd.getText("Sponsored")?.toString()?.nullIfBlank() == "1"
        val sponsoredUrlClickout = nativeCustomTemplateAd.getText("Sponsorurlclickout")?.toString()?.nullIfBlank() == "1"

        storyboardItem.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        storyboardItem.sponsoredBy = sponsoredByText
        storyboardItem.presentedBy = presentedByText
        storyboardItem.sponsorUrl = sponsoredByLink
        storyboardItem.sponsoredItemLogoImageUrlDarkMode = logoImageDark
        storyboardItem.sponsoredItemLogoImageUrlLightMode = logoImageLight
        storyboardItem.isSponsoredByBrand = sponsoredByBrand
        storyboardItem.sponsoredUrlClickout = sponsoredUrlClickout
        return storyboardItem
    }

    /**
     * Stores the companion on the storyboard ad and ends the outer load with the storyboard
     * holder.
     */
    private fun onStoryboardCompanionLoaded(currentAdHolder: AdItemData, adObservable: Subject<AdItemData>,
                                            dfpCompanionAd: AdItemData) {
        currentAdHolder.ad.dfp_companion_ad = dfpCompanionAd
        adObservable.onNext(currentAdHolder)
        adObservable.onComplete()
    }

    /**
     * Turns the current ad into a standard 1x1 "mraid" ad whose script is the template's tag text.
     * It keeps the existing item object, so fields such as its unit id stay as they were.
     */
    private fun onFsaTemplateLoaded(currentAdHolder: AdItemData, adObservable: Subject<AdItemData>, nativeCustomTemplateAd: NativeCustomFormatAd) {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "DFP unified request FSA custom template ad loaded")
            }
        }
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.nullIfBlank()
        currentAdHolder.ad.ad_type = "standard"
        currentAdHolder.ad.lineItemId = lineItemId
        currentAdHolder.ad.item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        // The script is the text of the "CeltraTag" asset as returned by the template.
        currentAdHolder.ad.item.script = nativeCustomTemplateAd.getText("CeltraTag").toString()
        currentAdHolder.ad.item.brandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"
        currentAdHolder.ad.item.type = "mraid"
        currentAdHolder.ad.item.size = flipboard.model.ads.AdSize(1, 1)
        // Links the holder before emitting, so subscribers receive an item that already refers
        // back to it.
        attachAdHolder(currentAdHolder)
        adObservable.onNext(currentAdHolder)
        adObservable.onComplete()
    }

    /**
     * Replaces the ad item with a synthetic native wrapper. attachAdHolder is not called because
     * buildCustomTemplateFeedItem links both the wrapper and its inner item to the holder itself.
     */
    private fun onCustomTemplateLoaded(currentAdHolder: AdItemData, adObservable: Subject<AdItemData>, nativeCustomTemplateAd: NativeCustomFormatAd) {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "DFP unified request custom template ad loaded")
            }
        }
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.nullIfBlank()
        currentAdHolder.ad.item = buildCustomTemplateFeedItem(nativeCustomTemplateAd, currentAdHolder)
        currentAdHolder.ad.lineItemId = lineItemId
        adObservable.onNext(currentAdHolder)
        adObservable.onComplete()
    }

    /**
     * Tap callback for the FSA template; it only logs.
     */
    private fun onFsaTemplateTap(nativeCustomTemplateAd: NativeCustomFormatAd, assetName: String) {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(), "DFP tap on custom template, label: $assetName")
            }
        }
    }

    /**
     * Tap callback shared by the custom template and the header bidding template; it only logs.
     */
    private fun onCustomTemplateTap(nativeCustomTemplateAd: NativeCustomFormatAd, assetName: String) {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(), "DFP tap on custom template, label: $assetName")
            }
        }
    }

    /**
     * Loads a DFP banner ad. Fails when the device can't show any of the supported banner sizes,
     * when the ad fails to load or when the request times out.
     */
    @JvmStatic
    fun loadDfpMraidAd(currentAdHolder: AdItemData, section: Section?, fromBriefing: Boolean, neighboringUrls: List<String>,
                       supportedAdSizes: List<DfpAdSize>? = null, targetingKeyValues: Map<String, Any>? = null): Observable<AdItemData> {
        // Records a breadcrumb so crash reports show that a banner load was in progress.
        AppLogger.breadcrumb("NativeAdHelper:handleDfpMraidAd")
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(), "[ Loading DFP banner ad... ]")
            }
        }
        // Here the override replaces the unit id as a whole string; loadUnifiedBannerOrNative
        // instead splits the same override on commas.
        val dfpUnitId = AdOverrides.videoAdUnitId
        if (dfpUnitId != null) {
            currentAdHolder.ad.item.dfp_unit_id = dfpUnitId
        }

        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "DFP request info: Unit ID: ${currentAdHolder.ad.item.dfp_unit_id}, " +
                        "Banner ad sizes: ${supportedAdSizes?.joinToString { "(${it.width}, ${it.height}) " }}")
            }
        }

        // The Ad Manager listeners can fire before anyone subscribes. ReplaySubject keeps the
        // value for late subscribers, and toSerialized keeps calls from different threads in
        // order.
        val responseObservable: Subject<AdItemData> = ReplaySubject.create<AdItemData>().toSerialized()
        if (supportedAdSizes.isNotNullOrEmpty()) {
            // The banner view is created with the manager's current activity as its context.
            val adView = AdManagerAdView(FlipboardManager.instance.activity)
            adView.adUnitId = currentAdHolder.ad.item.dfp_unit_id
            if (supportedAdSizes != null) {
                // Each DfpAdSize becomes an SDK AdSize with the same width and height fields.
                adView.setAdSizes(*supportedAdSizes.map {
                    AdSize(it.width, it.height)
                }.toTypedArray())
            }
            // The start time is taken just before the request so the failure callback can add the
            // elapsed time to the ad's loadingTime.
            val startTime = System.currentTimeMillis()
            adView.adListener = object : AdListener() {
                // The SDK error code is kept in the exception message, so failures can be told
                // apart in logs and crash reports.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val errorCode = adError.code
                    with(AdTracker.log) {
                        if (isEnabled()) {
                            Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                                    "DFP banner ad failed to load ($errorCode)")
                        }
                    }
                    val responseTime = System.currentTimeMillis() - startTime
                    // The time is added to loadingTime, so it accumulates: for example, an earlier
                    // 300 ms plus a 1200 ms failure gives 1500 ms.
                    currentAdHolder.ad.loadingTime += responseTime
                    // The error is pushed into the subject only when a subscriber is already
                    // attached.
                    if (responseObservable.hasObservers()) {
                        responseObservable.onError(IOException("DFP Ad failed to load, error code $errorCode"))
                    }
                }

                override fun onAdLoaded() {
                }

                // A banner opening counts as a click. It is tracked with the item's click value
                // and tracking URLs, and is skipped when the ad has no item.
                override fun onAdOpened() {
                    super.onAdOpened()
                    val item = currentAdHolder.ad.item
                    if (item != null) {
                        AdTracker.trackAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, fromBriefing)
                    }
                }
            }
            // The request carries the neighboring URLs and the targeting built by
            // buildAdManagerRequest.
            adView.loadAd(buildAdManagerRequest(neighboringUrls, targetingKeyValues))
        } else {
            // Reached when the caller found no banner size that fits or that meets the minimum app
            // version. The exception is logged as non-fatal.
            val exception = IllegalStateException(
                "device is not big enough to render any of our supported " +
                "DFP banner ad size or this version is not supported")
            exception.logNonFatal()
            if (responseObservable.hasObservers()) {
                responseObservable.onError(exception)
            }
        }

        // If nothing is emitted within the configured seconds, the stream fails with a
        // TimeoutException, for example after 5 seconds for a setting of 5. Only timeouts are
        // logged here; other errors pass through unchanged.
        val timeoutSeconds = AppConfig.settings().dfpMraidAdsTimeoutSeconds
        return responseObservable.timeout(timeoutSeconds, TimeUnit.SECONDS).doOnError { e: Throwable ->
            if (e is TimeoutException) {
                e.logNonFatal("DFP request timed out after $timeoutSeconds seconds")
            }
        }
    }

    /**
     * Tries each ad in order, falling back to the next one when loading fails, and emits a
     * no-ad when all of them fail.
     */
    @JvmStatic
    fun loadNetworkAds(
            ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int,
            fromBriefing: Boolean, canPlaceVideoAd: Boolean, isScrolling: Boolean,
            adQueryConfig: AdQueryConfig, neighboringUrls: List<String>, section: Section? = null,
            flipmagItem: FeedItem? = null, adPosition: Int = -1,
            brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdItemData> {
        // When the setting disables the measurement SDK, every ad in the list loses its
        // verification scripts and its pre-embedded flag before any load starts.
        val disableVendorVerificationScript = AdSettings.current().disableOpenMeasurementSDK
        if (disableVendorVerificationScript) {
            ads.forEach {
                it.vendor_verification_scripts = null
                it.opensdk_preembedded = false
            }
        }
        // The Amazon TAM decision is made once and used for every ad in the list.
        val enableAmazonTam = shouldUseAmazonTam(fromBriefing)
        // ads[0] requires a non-empty list; an empty list throws before any observable is built.
        var observable = getSingleAdObservable(ads[0], pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd,
                isScrolling, adQueryConfig, neighboringUrls, section, flipmagItem,
                enableAmazonTam = enableAmazonTam, adPosition = adPosition,
                brandSafetyTargetingKeys = brandSafetyTargetingKeys)
        // The ads are chained in order: for [A, B, C], A is tried, then B if A errors, then C if B
        // errors, then the no-ad fallback below.
        for (i in 1 until ads.size) {
            val newObservable = getSingleAdObservable(ads[i], pageWidthDp, pageHeightDp, fromBriefing,
                    canPlaceVideoAd, isScrolling, adQueryConfig, neighboringUrls, section, flipmagItem,
                    enableAmazonTam = enableAmazonTam, adPosition = adPosition,
                    brandSafetyTargetingKeys = brandSafetyTargetingKeys)
            // Each fallback observable is built up front, but getSingleAdObservable starts from
            // Observable.just, so no work happens until onErrorResumeNext subscribes to it.
            observable = observable.onErrorResumeNext { _: Throwable -> newObservable }
        }
        // Sets the first Ad object itself to the no-ad type and wraps it, so callers receive a
        // no-ad rather than an error once every ad has failed.
        observable = observable.onErrorReturn { _: Throwable -> AdItemData(ads.first().apply { ad_type = Ad.TYPE_NO_AD }) }
        // applySchedulers sets the threads for the whole chain, after the error fallbacks have
        // been attached.
        return observable.applySchedulers()
    }

    /**
     * Loads the first dfp_redirect ad (or a no-ad when there is none), passing the first other ad
     * along as the Flint header bidding ad. Emits a no-ad when loading fails.
     */
    @JvmStatic
    fun loadFirstRedirectAd(
            ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int,
            fromBriefing: Boolean, canPlaceVideoAd: Boolean, isScrolling: Boolean,
            adQueryConfig: AdQueryConfig, neighboringUrls: List<String>, section: Section? = null,
            flipmagItem: FeedItem? = null, adPosition: Int = -1,
            brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdItemData> {
        // The first ad that is not a redirect becomes the header bidding candidate; it is null
        // when every ad is a redirect.
        val flintWinAd = ads.firstOrNull { it.sub_type != "dfp_redirect" }
        // With no redirect in the list, a new no-ad Ad goes through the same branch selection in
        // the private buildAdObservable.
        val dfpRedirect = ads.firstOrNull { it.sub_type == "dfp_redirect" } ?: Ad().apply { ad_type = Ad.TYPE_NO_AD }
        val enableAmazonTam = shouldUseAmazonTam(fromBriefing)
        // Any failure ends in a no-ad built from ads.first(), which needs a non-empty list. A
        // redirect failure is therefore never retried with another ad.
        val observable = getSingleAdObservable(dfpRedirect, pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd,
                isScrolling, adQueryConfig, neighboringUrls, section, flipmagItem, enableAmazonTam = enableAmazonTam,
                adPosition = adPosition, flintWinAd = flintWinAd, brandSafetyTargetingKeys = brandSafetyTargetingKeys)
                .onErrorReturn { AdItemData(ads.first().apply { ad_type = Ad.TYPE_NO_AD }) }
        return observable.applySchedulers()
    }

    /**
     * Loads the Flint [ads] for the feed position [flintPlacement] of a page [boundsHeight] pixels high, trying them in turn
     * (see [loadNetworkAds]), with [urls] as the neighboring content.
     */
    @JvmStatic
    fun buildAdObservableWithUrls(
            ads: List<Ad>, flintPlacement: Int, boundsHeight: Int, fromBriefing: Boolean,
            isPersistentVideoEnabled: Boolean, isOnDemandAdsLoadImmediately: Boolean, adQueryConfig: AdQueryConfig,
            urls: List<String>, section: Section?, pageIndex: Int,
            brandSafetyTags: BrandSafetyTargetingKeys? = null): Observable<AdHolder> =
        loadNetworkAds(ads, screenWidthDp(), pxToDp(boundsHeight), fromBriefing, isPersistentVideoEnabled, !isOnDemandAdsLoadImmediately,
                adQueryConfig, urls, section, adPosition = flintPlacement, brandSafetyTargetingKeys = brandSafetyTags)
                .map { asAdHolder(it) }

    /**
     * Loads the GAM redirect among the Flint [ads], the other Flint ad bidding against it (see [loadFirstRedirectAd]).
     */
    @JvmStatic
    fun buildAdObservable(
            ads: List<Ad>, flintPlacement: Int, imageParamMaxWidth: Int, fromBriefing: Boolean,
            isPersistentVideoEnabled: Boolean, isOnDemandAdsLoadImmediately: Boolean, adQueryConfig: AdQueryConfig,
            urls: List<String>, section: Section?, pageIndex: Int,
            brandSafetyTags: BrandSafetyTargetingKeys? = null): Observable<AdHolder> =
        loadFirstRedirectAd(ads, screenWidthDp(), pxToDp(imageParamMaxWidth), fromBriefing, isPersistentVideoEnabled, !isOnDemandAdsLoadImmediately,
                adQueryConfig, urls, section, adPosition = flintPlacement, brandSafetyTargetingKeys = brandSafetyTags)
                .map { asAdHolder(it) }

    /**
     * Reuses the object when it already is an AdHolder; otherwise it builds a new AdHolder around
     * the same Ad.
     */
    private fun asAdHolder(adItemData: AdItemData): AdHolder = adItemData as? AdHolder ?: AdHolder(adItemData.ad)

    /**
     * Converts the system screen width to dp and truncates: 1080 px at density 2.625 gives 411.4,
     * which becomes 411.
     */
    private fun screenWidthDp(): Int = Resources.getSystem().displayMetrics.let { (it.widthPixels / it.density).toInt() }

    /**
     * Truncating conversion: 800 px at density 2.0 gives 400 dp, and 801 px gives 400 as well.
     */
    private fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

    /**
     * Briefing and regular feeds have separate switches; TAM is used unless the matching setting
     * disables it.
     */
    private fun shouldUseAmazonTam(fromBriefing: Boolean): Boolean {
        return if (fromBriefing) {
            !AdSettings.current().disableAmazonTAMBriefing
        } else {
            !AdSettings.current().disableAmazonTAM
        }
    }

    /**
     * Reads the limit-ad-tracking flag on an IO thread, then builds and starts the ad load on the
     * main thread. Nothing runs until the result is subscribed.
     */
    private fun getSingleAdObservable(
            ad: Ad, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean,
            canPlaceVideoAd: Boolean, isScrolling: Boolean, adQueryConfig: AdQueryConfig = AdQueryConfig(),
            neighboringUrls: List<String>, section: Section? = null, flipmagItem: FeedItem? = null,
            useSectionUnitUId: Boolean = true, enableAmazonTam: Boolean = false,
            adPosition: Int = -1, flintWinAd: Ad? = null, brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdItemData> {
        // The 0 only triggers the chain. A null result from getLimitAdTrackingSetting becomes an
        // empty Holder, because RxJava 3 does not let map emit null.
        return Observable.just(0).subscribeOnIo().map {
            getLimitAdTrackingSetting(it) ?: Holder<String?>(null)
        }.observeOnMain().flatMap { adIdResponse ->
            return@flatMap buildAdObservable(ad, adPosition, flintWinAd,
                    flipmagItem, section, pageWidthDp, pageHeightDp, adQueryConfig,
                    fromBriefing, isScrolling, canPlaceVideoAd, brandSafetyTargetingKeys, neighboringUrls,
                    useSectionUnitUId, enableAmazonTam, adIdResponse)
        }
    }

    /** Reads the limit ad tracking flag from the advertising ID info. */
    private fun getLimitAdTrackingSetting(value: Int?): Holder<String?>? = try {
        // getAdvertisingIdInfo blocks and may throw, which is why getSingleAdObservable calls this
        // on an IO thread.
        val adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.context)
        adIdInfo?.let {
            // Without an advertising id the flag is left empty, so buildAdObservable adds no
            // limit_ad_tracking key.
            if (it.id != null) {
                Holder<String?>(if (adIdInfo.isLimitAdTrackingEnabled) "1" else "0")
            } else {
                Holder<String?>(null)
            }
        }
    } catch (e: Exception) {
        // Any failure, such as Play services being unavailable, is treated as an unknown flag
        // rather than failing the ad load.
        Holder<String?>(null)
    }

    /**
     * Builds the targeting map for one ad, then picks a loading path from the ad's type and item
     * flags. The result always passes through checkBrandSafety.
     */
    private fun buildAdObservable(ad: Ad, adPosition: Int, flintWinAd: Ad?, flipmagItem: FeedItem?, section: Section?, pageWidthDp: Int, pageHeightDp: Int, adQueryConfig: AdQueryConfig, fromBriefing: Boolean, isScrolling: Boolean, canPlaceVideoAd: Boolean, brandSafetyTargetingKeys: BrandSafetyTargetingKeys?, neighboringUrls: List<String>, useSectionUnitUId: Boolean, enableAmazonTam: Boolean, adIdHolder: Holder<String?>?): Observable<AdItemData> {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "Ad position: $adPosition, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} ")
            }
        }

        // Both the ad and its header bidding rival get the slot position;
        // loadUnifiedBannerOrNative later uses it to pick among override unit ids.
        ad.position = adPosition
        flintWinAd?.position = adPosition

        val adItemData = AdItemData(ad)
        // Ad hints come from the flipmag item, else from the section.
        val adHints = flipmagItem?.adhints ?: section?.meta?.adHints
        val dfpAdUnit = adHints?.let { findDfpAdUnit(it) }
        // The banner sizes are computed for every ad, but only the redirect and banner branches
        // use them.
        val bannerSizes = getBannerSizes(pageWidthDp, pageHeightDp, adQueryConfig, fromBriefing)
        // The ad unit's own key values go in first, so the fixed keys added after them win on a
        // name clash. For example, isScrolling true with position 3 gives ngl "1" and ad_position
        // 3.
        val targetingKeyValues = mutableMapOf<String, Any>().apply {
            putAll(dfpAdUnit?.kvs.orEmpty())
            put("ngl", if (isScrolling) "1" else "0")
            adIdHolder?.get()?.let {
                put("limit_ad_tracking", it)
            }
            put("ad_position", adPosition)
        }
        // Video needs three things together: autoplay allowed, video enabled, and the caller
        // allowing a video ad in this slot.
        val canPlaceVideo = AutoplaySettings.isAutoplayAllowed() && VideoSupport.isVideoEnabled() && canPlaceVideoAd
        var shouldSendHeaderBidding = false
        targetingKeyValues["autoplay_video_ok"] = if (canPlaceVideo) "1" else "0"
        // flint_bidder and flint_ad_id are sent whenever a rival ad exists, but it only bids,
        // through FLCPM, when it has an flcpm and passes the VAST check below.
        if (flintWinAd != null) {
            flintWinAd.flcpm?.let { flcpm ->
                with(AdTracker.log) {
                    if (isEnabled()) {
                        Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                                "flint header bidding: flcpm $flcpm ad_type ${flintWinAd.ad_type} sub_type ${flintWinAd.sub_type} ")
                    }
                }
                // Vast ads only bid when a video ad can be placed
                if (!flintWinAd.isVast || canPlaceVideo) {
                    val flcpmOverride = AdOverrides.flcpmOverride
                    // A debug override, when set, replaces the rival's flcpm in the FLCPM key.
                    val flcpmForDfp = flcpmOverride ?: flcpm
                    targetingKeyValues["FLCPM"] = flcpmForDfp
                    // This flag decides whether the rival ad is handed to
                    // loadUnifiedBannerOrNative, which enables both the header bidding template
                    // and the fallback to the rival when Ad Manager fails.
                    shouldSendHeaderBidding = true
                }
            }
            flintWinAd.flint_bidder?.let { targetingKeyValues["flint_bidder"] = it }
            flintWinAd.flint_ad_id?.let { targetingKeyValues["flint_ad_id"] = it }
        }

        // The brand_safety key is set only when AdHelper requires it for this feed type; it is
        // never sent as "0".
        if (AdHelper.brandSafetyRequired(fromBriefing)) {
            targetingKeyValues["brand_safety"] = "1"
        }
        // Each brand safety list is added only when non-empty, and lists are later sent as
        // multi-value targeting by buildAdManagerRequest.
        if (brandSafetyTargetingKeys != null) {
            if (brandSafetyTargetingKeys.brandSafetyTags.isNotEmpty()) {
                targetingKeyValues["brand_safety_tags"] = brandSafetyTargetingKeys.brandSafetyTags
            }
            if (brandSafetyTargetingKeys.keywords.isNotEmpty()) {
                targetingKeyValues["keywords"] = brandSafetyTargetingKeys.keywords
            }
            if (brandSafetyTargetingKeys.adjacentTopics.isNotEmpty()) {
                targetingKeyValues["adjacent_topics"] = brandSafetyTargetingKeys.adjacentTopics
            }
            if (brandSafetyTargetingKeys.contentUrls.isNotEmpty()) {
                targetingKeyValues["content_urls"] = brandSafetyTargetingKeys.contentUrls
            }
            brandSafetyTargetingKeys.turl?.let {
                targetingKeyValues["turl"] = it
            }
            // Booleans are sent as "1" or "0" text; a null value leaves the key out.
            brandSafetyTargetingKeys.isFirstAdjacentItemClean?.let {
                targetingKeyValues["isFirstAdjacentItemClean"] = if (it) {
                    "1"
                } else {
                    "0"
                }
            }
        }

        // The branches are checked in order and the first match wins.
        val singleItem: Observable<AdItemData> = when {
            ad.ad_type == "standard" && ad.item.isMraidAdx -> {
                // Banner-only ads go straight to loadDfpMraidAd with the computed banner sizes.
                loadDfpMraidAd(adItemData, section, fromBriefing, neighboringUrls, bannerSizes)
            }
            ad.ad_type == "native" && ad.item.isNativeAdx -> {
                // Native ad exchange ads use the unified loader with no banner sizes, so neither
                // the banner nor the FSA listener is registered, and there is no header bidding
                // rival.
                loadUnifiedBannerOrNative(adItemData, section, fromBriefing, pageWidthDp, pageHeightDp, neighboringUrls,
                        null, targetingKeyValues, false, null)
            }
            (ad.ad_type == "native" && ad.item != null && ad.item.isDfpRedirect &&
                    (dfpAdUnit != null || ad.item.dfp_unit_id != null)) -> {
                // Only when the redirect branch allows it, the section's unit replaces the
                // redirect's own unit id; loadDfpRedirectAd turns this off so its given unit id is
                // kept.
                if (useSectionUnitUId && dfpAdUnit != null) {
                    adItemData.ad.item.dfp_unit_id = dfpAdUnit.unit_id
                }

                if (enableAmazonTam) {
                    // TAM is only requested when a 300 by 250 banner is among the sizes to ask
                    // for, since the TAM request asks only for that size.
                    val askToLoadDfpBanner = bannerSizes.any { adSize: DfpAdSize -> adSize.width == 300 && adSize.height == 250 }
                    if (askToLoadDfpBanner) {
                        val now = System.currentTimeMillis()
                        fetchAmazonTamParams().applyIoSchedulers().flatMap { tamKeyValues ->
                            ad.loadingTime += System.currentTimeMillis() - now
                            // On duplicate keys the Ad Manager targeting wins over the TAM
                            // parameters, because it is the right-hand map.
                            val keyValues = tamKeyValues + targetingKeyValues
                            loadUnifiedBannerOrNative(adItemData, section, fromBriefing,
                                    pageWidthDp, pageHeightDp, neighboringUrls, bannerSizes, keyValues,
                                    enablePromotedCollection = adQueryConfig.needPromotedCollection,
                                    flintWinAd = if (shouldSendHeaderBidding) flintWinAd else null, canOverrideDfpUnitId = useSectionUnitUId)
                        }
                    } else {
                        loadUnifiedBannerOrNative(adItemData,
                                section, fromBriefing,
                                pageWidthDp, pageHeightDp, neighboringUrls, bannerSizes, targetingKeyValues,
                                enablePromotedCollection = adQueryConfig.needPromotedCollection,
                                flintWinAd = if (shouldSendHeaderBidding) flintWinAd else null, canOverrideDfpUnitId = useSectionUnitUId)
                    }
                } else {
                    loadUnifiedBannerOrNative(adItemData,
                            section, fromBriefing,
                            pageWidthDp, pageHeightDp, neighboringUrls, bannerSizes, targetingKeyValues,
                            enablePromotedCollection = adQueryConfig.needPromotedCollection,
                            flintWinAd = if (shouldSendHeaderBidding) flintWinAd else null, canOverrideDfpUnitId = useSectionUnitUId)
                }
            }
            // Ads that need no Ad Manager call are emitted as they are, once linked to their
            // holder.
            ad.isValid && !ad.isThirdPartyNetworkAd -> {
                if (ad.isVast) {
                    // A VAST ad is refused when the caller forbids a video in this slot. The error
                    // lets loadNetworkAds move on to the next ad.
                    if (!canPlaceVideoAd) {
                        Observable.error<AdItemData>(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                    } else {
                        attachAdHolder(adItemData)
                        Observable.just(adItemData)
                    }
                } else {
                    attachAdHolder(adItemData)
                    Observable.just(adItemData)
                }
            }
            else -> Observable.error<AdItemData>(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
        }
        // Every path ends here, so brand safety keys are fetched after the ad itself has loaded.
        return singleItem.flatMap { return@flatMap checkBrandSafety(ad, adItemData, it) }
    }

    /**
     * Attaches the brand safety keys to the loaded result, which can be a different AdItemData
     * from adItemData when the header bidding rival won. A failed key fetch fails the whole ad.
     */
    private fun checkBrandSafety(ad: Ad, adItemData: AdItemData,
                                 pairAdItemData: AdItemData): Observable<AdItemData> {
        val brandSafetyUrl = ad.brandsafety
        // A null or blank brand safety URL skips the fetch and passes the result through
        // unchanged.
        if (brandSafetyUrl != null && !brandSafetyUrl.isBlank()) {
            return FlintAdService.fetchBrandSafetyKeys(brandSafetyUrl)
                    .doOnNext {
                        setBrandSafetyKeys(pairAdItemData, it)
                    }
                    .map { pairAdItemData }
        } else {
            return Observable.just(pairAdItemData)
        }
    }

    private fun setBrandSafetyKeys(adItemData: AdItemData, responseKeys: BrandSafetyKeys) {
        adItemData.brandSafetyKeys = responseKeys
    }

    /**
     * Wraps the callback-based TAM request in an Observable. Both outcomes emit exactly one map
     * and complete, so a flatMap after it always goes on to the Ad Manager request.
     */
    @JvmStatic
    fun fetchAmazonTamParams(): Observable<Map<String, Any>> {
        return Observable.create {
            requestAmazonTam(it)
        }
    }

    private fun requestAmazonTam(emitter: ObservableEmitter<Map<String, Any>>) {
        val request = DTBAdRequest()

        // The US privacy consent string is passed to TAM only when the consent manager has one.
        ConsentManager.usPrivacyString()?.let {
            request.putCustomTarget("us_privacy", it)
        }
        // One 300 by 250 slot is requested; the slot id string depends on whether the manager runs
        // as the sectionizer.
        request.setSizes(DTBAdSize(300, 250,
                if (FlipboardManager.instance.isSectionializer) "AMAZON_TAM_SLOT_ID_SECTIONIZER"
                else "AMAZON_TAM_SLOT_ID"))
        request.loadAd(object : DTBAdCallback {
            override fun onFailure(adError: AdError) {
                with(AdTracker.log) {
                    if (isEnabled()) {
                        Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                                "Amazon TAM request failed, error: ${adError.message}")
                    }
                }
                // A TAM failure yields an empty map, so the Ad Manager request goes ahead without
                // TAM keys.
                emitter.onNext(emptyMap())
                emitter.onComplete()
            }

            override fun onSuccess(adResponse: DTBAdResponse) {
                // The SDK's default display custom parameters become extra targeting for the Ad
                // Manager request.
                val tamMap = adResponse.defaultDisplayAdsRequestCustomParams
                with(AdTracker.log) {
                    if (isEnabled()) {
                        Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                                "Amazon TAM request loaded, custom parameters: ${tamMap.entries.joinToString {
                                    "(${it.key}, ${it.value}) "
                                }}")
                    }
                }
                emitter.onNext(tamMap)
                emitter.onComplete()
            }
        })
    }

    /**
     * Sends one Ad Manager request that accepts a native ad, several custom templates, a header
     * bidding template and banners. Whichever listener fires first fills adHolder and completes
     * the subject, and a failure or timeout ends it with an error.
     */
    @JvmStatic
    fun loadUnifiedBannerOrNative(adHolder: AdItemData, section: Section?, fromBriefing: Boolean,
                                  pageWidthDp: Int, pageHeightDp: Int, neighboringUrls: List<String>,
                                  supportedAdSizes: List<DfpAdSize>? = null,
                                  targetingKeyValues: Map<String, Any>? = null,
                                  enablePromotedCollection: Boolean = false,
                                  flintWinAd: Ad? = null,
                                  canOverrideDfpUnitId: Boolean = true): Observable<AdItemData> {
        // Native requests not supported by this app version: fall back to a banner request
        val setting = AppConfig.settings()
        // When the app is below the native minimum version for this feed type, the load falls back
        // to a banner-only request with the same sizes and targeting.
        if (!AdHelper.meetsMinAppVersion(if (fromBriefing) setting.dfpMinAppVersionNativeBriefing else setting.dfpMinAppVersionNative, fromBriefing)) {
            return loadDfpMraidAd(adHolder, section, fromBriefing,
                    neighboringUrls, supportedAdSizes, targetingKeyValues)
        }
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "[ Loading DFP ad using native + banner unified request ... ]")
            }
        }

        val adObservable: Subject<AdItemData> = ReplaySubject.create<AdItemData>().toSerialized()
        // The override may list several unit ids separated by commas; the ad's position chooses
        // one. For example, "a,b,c" at position 4 picks index 1, "b".
        if (canOverrideDfpUnitId) {
            AdOverrides.videoAdUnitId?.let { unitIds ->
                val ids = unitIds.split(",")
                adHolder.ad.item.dfp_unit_id = ids[adHolder.ad.position % ids.size]
            }
        }
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, " +
                        "Banner ad sizes: ${supportedAdSizes?.joinToString { "(${it.width}, ${it.height}) " }}")
            }
        }

        // The loader is created for the current activity and the chosen unit id, with custom video
        // controls requested.
        val builder: AdLoader.Builder = AdLoader.Builder(FlipboardManager.instance.activity, adHolder.ad.item.dfp_unit_id)
                .withNativeAdOptions(buildNativeAdOptions())
        // Native ads are always accepted; the other formats below depend on app version, flags or
        // requested sizes.
        builder.addNativeAdListener(adHolder, adObservable)
        val templateSetting = AppConfig.settings()
        if (AdHelper.meetsMinAppVersion(if (fromBriefing) templateSetting.dfpMinAppVersionNativeCustomTemplateBriefing else templateSetting.dfpMinAppVersionNativeCustomTemplate, fromBriefing)) {
            builder.addCustomTemplateListener(adHolder, adObservable)
        }
        // The storyboard template is gated only by its non-briefing minimum version, whatever the
        // feed type.
        if (AdHelper.meetsMinAppVersion(AppConfig.settings().dfpMinAppVersionPromotedStoryboardCustomTemplate, false)) {
            builder.addPromotedStoryboardListener(adHolder, adObservable, pageWidthDp, pageHeightDp)
        }
        val promotedCollectionVersion = AppConfig.settings().dfpMinAppVersionPromotedCollectionCustomTemplate
        // Promoted collections also need the caller's flag, which comes from the query config's
        // needPromotedCollection.
        if (enablePromotedCollection && AdHelper.meetsMinAppVersion(promotedCollectionVersion, fromBriefing)) {
            builder.addPromotedCollectionListener(adHolder, adObservable, pageWidthDp, pageHeightDp)
        }
        val fsaVersion = AppConfig.settings().dfpMinAppVersionFSACustomTemplate
        // only register FSA template listener if included in ad sizes
        val hasFSAAd = supportedAdSizes?.any { it.width == 1 && it.height == 1 } ?: false
        // FSA means a 1 by 1 size was requested, as getBannerSizes adds when the query config asks
        // for it.
        if (hasFSAAd && AdHelper.meetsMinAppVersion(fsaVersion, fromBriefing)) {
            builder.addFsaTemplateListener(adHolder, adObservable)
        }
        // The header bidding template is registered only when buildAdObservable decided the rival
        // should bid.
        if (flintWinAd != null) {
            builder.addHeaderBiddingListener(adObservable, flintWinAd)
        }
        // Banners are accepted only when sizes are given; the native exchange branch passes none.
        if (supportedAdSizes != null) {
            builder.addBannerListener(supportedAdSizes, adHolder, section, adObservable, fromBriefing)
        }
        // The start time is taken just before the request so the failure callback can add the
        // elapsed time to loadingTime.
        val startTime = System.currentTimeMillis()

        builder.withAdListener(object : AdListener() {
            // On failure, a bidding rival is served in place of an error; otherwise the subject
            // fails and the caller's fallback takes over.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                val errorCode = adError.code
                with(AdTracker.log) {
                    if (isEnabled()) {
                        Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                                "DFP ad request failed to load, error code ($errorCode)")
                    }
                }
                val responseTime = System.currentTimeMillis() - startTime
                adHolder.ad.loadingTime += responseTime
                // Nothing is pushed unless a subscriber is attached at failure time.
                if (adObservable.hasObservers()) {
                    // Serve the Flint header bidding ad when DFP fails to provide one.
                    if (flintWinAd != null) {
                        with(AdTracker.log) {
                            if (isEnabled()) {
                                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                                        "We serve Flint ad instead")
                            }
                        }
                        // The rival is wrapped in a fresh AdItemData and linked before it is
                        // emitted, just as a successful template load would do.
                        val adData = AdItemData(flintWinAd)
                        attachAdHolder(adData)
                        // The no-fill reason records the rival's flcpm, so an flcpm of 2.5 gives
                        // "GAM_nofill_2.5"; other failure codes leave the reason unchanged.
                        if (errorCode == 3) { // 3 is the no fill error code
                            flintWinAd.impressionReason = "GAM_nofill_" + flintWinAd.flcpm
                        }
                        adObservable.onNext(adData)
                        adObservable.onComplete()
                    } else {
                        if (adObservable.hasObservers()) {
                            adObservable.onError(IOException("DFP ad request failed to load, error code ($errorCode)"))
                        }
                    }
                }
            }

            override fun onAdImpression() {
            }

            override fun onAdLoaded() {
            }

            // A click is tracked with the ad's own click value and tracking URLs, whichever format
            // was served.
            override fun onAdOpened() {
                val currentAd = adHolder.ad
                AdTracker.trackAdClick(currentAd.click_value, currentAd.click_tracking_urls, currentAd, fromBriefing)
            }
        }).build()

        // loadAd starts the request with the built targeting; the listeners above report the
        // outcome.
        builder.build().let {
            it.loadAd(buildAdManagerRequest(neighboringUrls, targetingKeyValues))
        }

        // Same timeout as banner loads: nothing emitted within the configured seconds gives a
        // TimeoutException, which is logged as non-fatal.
        val timeoutSeconds = AppConfig.settings().dfpMraidAdsTimeoutSeconds
        return adObservable.timeout(timeoutSeconds, TimeUnit.SECONDS)
                .doOnError { e: Throwable ->
                    if (e is TimeoutException) {
                        e.logNonFatal("DFP request timed out after $timeoutSeconds seconds")
                    }
                }
    }

    /**
     * Add a banner ad listener for DFP unified request.
     */
    private fun AdLoader.Builder.addBannerListener(bannersSizes: List<DfpAdSize>, adItemData: AdItemData, section: Section?, responseObservable: Subject<AdItemData>,
                                                   fromBriefing: Boolean): AdLoader.Builder {
        // Registers the banner listener for all requested sizes at once, so the ad server can
        // choose any of them.
        forAdManagerAdView(OnAdManagerAdViewLoadedListener { adManagerAdView ->
            onBannerAdLoaded(adItemData, responseObservable, fromBriefing, section, adManagerAdView)
        }, *(bannersSizes.map {
            AdSize(it.width, it.height)
        }).toTypedArray())
        return withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
    }

    private fun onBannerAdLoaded(adItemData: AdItemData, responseObservable: Subject<AdItemData>,
                                 fromBriefing: Boolean, section: Section?, adManagerAdView: AdManagerAdView) {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "DFP unified request banner ad loaded")
            }
        }
        // An empty adapter name is stored when the response info has none, so the field is never
        // null after this.
        adItemData.ad.mediationAdapterClassName = adManagerAdView.responseInfo?.mediationAdapterClassName
                ?: ""
        // The ad is switched to a standard mraid-adx banner, so attachAdHolder does not wrap the
        // item as a content item.
        adItemData.ad.ad_type = "standard"
        adItemData.ad.item.type = "mraid-adx"
        // The size recorded is the one actually served, not the list that was requested.
        adItemData.ad.item.dfp_ad_sizes = listOf(DfpAdSize(adManagerAdView.adSize.height, adManagerAdView.adSize.width))

        // The view needs a non-null activity; the !! throws if none is attached when the banner
        // arrives.
        val dfpAdView = AdItemView2(FlipboardManager.instance.activity!!)
        dfpAdView.fromBriefing = fromBriefing
        dfpAdView.publisherAdView = adManagerAdView
        // The view is bound here with the served SDK view attached, before the holder is emitted.
        dfpAdView.bind(null, section, adItemData.ad.item)

        // The prepared view is handed over through the holder, so subscribers can show the banner
        // without rebuilding it.
        adItemData.view = dfpAdView

        attachAdHolder(adItemData)
        responseObservable.onNext(adItemData)
        responseObservable.onComplete()
    }

    /**
     * Builds the sizes to request from the page size in dp, the query config and per-size minimum
     * app versions. The list may be empty, and loadDfpMraidAd then fails at once.
     */
    @JvmStatic
    fun getBannerSizes(
            pageWidthDp: Int,
            pageHeightDp: Int,
            adQueryConfig: AdQueryConfig,
            fromBriefing: Boolean): List<DfpAdSize> {
        // The minimum version map is keyed by size strings such as "300x250"; briefing and regular
        // feeds use different maps.
        val unitIdToMinAppVersionMap = if (fromBriefing) {
            AppConfig.settings().dfpMinAppVersionBannerBriefing
        } else {
            AppConfig.settings().dfpMinAppVersionBanner
        }

        val adSizes = mutableListOf<DfpAdSize>()
        // The MREC needs the page to exceed 300 by 250 dp. A 360 by 640 dp page qualifies for both
        // the MREC and the half page below, while a 320 by 560 dp page gets only the MREC.
        if (adQueryConfig.needMREC && pageWidthDp > 300 && pageHeightDp > 250 && AdHelper.meetsMinAppVersion(unitIdToMinAppVersionMap["300x250"], fromBriefing)) {
            // Request MREC
            adSizes.add(DfpAdSize(250, 300))
        }
        if (adQueryConfig.needHalfPage && pageWidthDp > 300 && pageHeightDp > 600 && AdHelper.meetsMinAppVersion(unitIdToMinAppVersionMap["300x600"], fromBriefing)) {
            // Request a half page
            adSizes.add(DfpAdSize(600, 300))
        }
        // The 1 by 1 FSA size ignores the page size and depends only on the config flag and the
        // version gate.
        if (adQueryConfig.needFSA && AdHelper.meetsMinAppVersion(unitIdToMinAppVersionMap["1x1"], fromBriefing)
               ) {
            adSizes.add(DfpAdSize(1, 1))
        }
        return adSizes
    }

    /**
     * Native ads go to onUnifiedNativeAdLoaded, which converts them into a synthetic feed item.
     */
    private fun AdLoader.Builder.addNativeAdListener(adHolder: AdItemData, adObservable: Subject<AdItemData>): AdLoader.Builder {
        forNativeAd { nativeAd ->
            onUnifiedNativeAdLoaded(adHolder, adObservable, nativeAd)
        }
        return this
    }

    /**
     * Custom controls are requested so the app, not the SDK, draws the video controls.
     */
    private fun buildNativeAdOptions(): NativeAdOptions {
        // Request custom video controls
        return NativeAdOptions.Builder()
                .setVideoOptions(VideoOptions.Builder()
                        .setCustomControlsRequested(true)
                        .build())
                .build()
    }

    /**
     * The custom template is registered under its format id; loads go to onCustomTemplateLoaded
     * and taps are only logged.
     */
    private fun AdLoader.Builder.addCustomTemplateListener(adHolder: AdItemData, adObservable: Subject<AdItemData>): AdLoader.Builder {
        forCustomFormatAd("11778778", { nativeCustomTemplateAd ->
            onCustomTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd, assetName ->
            onCustomTemplateTap(nativeCustomTemplateAd, assetName)
        })
        return this
    }

    /**
     * The FSA template is registered under its own format id and handled by onFsaTemplateLoaded.
     */
    private fun AdLoader.Builder.addFsaTemplateListener(adHolder: AdItemData, adObservable: Subject<AdItemData>): AdLoader.Builder {
        forCustomFormatAd("11865507", { nativeCustomTemplateAd ->
            onFsaTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd, assetName ->
            onFsaTemplateTap(nativeCustomTemplateAd, assetName)
        })
        return this
    }

    /**
     * The page size is passed through because the storyboard's companion redirect ad needs it for
     * its own banner sizes.
     */
    private fun AdLoader.Builder.addPromotedStoryboardListener(adHolder: AdItemData, adObservable: Subject<AdItemData>,
                                                               pageWidthDp: Int, pageHeightDp: Int): AdLoader.Builder {
        forCustomFormatAd("11917292", { nativeCustomTemplateAd ->
            onPromotedStoryboardLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd, assetName ->
            onPromotedStoryboardTap(nativeCustomTemplateAd, assetName)
        })
        return this
    }

    /**
     * As with storyboards, the page size is forwarded for the companion redirect ad that the
     * promoted collection may load.
     */
    private fun AdLoader.Builder.addPromotedCollectionListener(adHolder: AdItemData, adObservable: Subject<AdItemData>,
                                                               pageWidthDp: Int, pageHeightDp: Int): AdLoader.Builder {
        forCustomFormatAd("11863184", { nativeCustomTemplateAd ->
            onPromotedCollectionLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd, assetName ->
            onPromotedCollectionTap(nativeCustomTemplateAd, assetName)
        })
        return this
    }

    /**
     * Replaces the ad item with a wrapper around the native ad, then emits and completes. No
     * attachAdHolder is needed because buildUnifiedNativeFeedItem links both items itself.
     */
    private fun onUnifiedNativeAdLoaded(adItemData: AdItemData, responseObservable: Subject<AdItemData>, nativeAd: NativeAd) {
        with(AdTracker.log) {
            if (isEnabled()) {
                // The label only tells video from non-video native ads in the log.
                val adType = if (nativeAd.mediaContent?.hasVideoContent() == true) "native video" else "native"
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "DFP unified request $adType ad loaded from adapter: ${nativeAd.responseInfo?.mediationAdapterClassName ?: ""}")
            }
        }
        adItemData.ad.mediationAdapterClassName = nativeAd.responseInfo?.mediationAdapterClassName
                ?: ""
        adItemData.ad.item = buildUnifiedNativeFeedItem(nativeAd, adItemData)
        responseObservable.onNext(adItemData)
        responseObservable.onComplete()
    }

    /**
     * Builds an inner "native-adx" item holding the native ad's text and first image, and an outer
     * "native-ad" item that refers to it.
     */
    private fun buildUnifiedNativeFeedItem(unifiedNativeAd: NativeAd, adHolder: AdItemData): FeedItem {
        val item = FeedItem()
        // The inner id comes from the native ad object's hash code, so it differs between loads.
        item.id = "synthetic-dfp-native-ad-" + unifiedNativeAd.hashCode()
        item.type = "native-adx"
        item.dfpUnifiedNativeAd = unifiedNativeAd
        item.title = unifiedNativeAd.headline?.nullIfBlank()
        item.strippedExcerptText = unifiedNativeAd.body?.nullIfBlank()
        item.authorDisplayName = unifiedNativeAd.advertiser?.nullIfBlank()
        item.callToActionText = unifiedNativeAd.callToAction?.nullIfBlank()
        // Only the first image is used, and only when it has a URI. Its size comes from the
        // drawable, or 0 when there is no drawable.
        unifiedNativeAd.images.firstOrNull()?.let { image ->
            image.uri?.let {
                item.image = Image(null, null, it.toString()).apply {
                    drawable = image.drawable
                    original_width = image.drawable?.intrinsicWidth ?: 0
                    original_height = image.drawable?.intrinsicHeight ?: 0
                }
            }
        }
        item.adHolder = adHolder

        // Return synthetic ad FeedItem that refers to the native ad
        return FeedItem().apply {
            type = "native-ad"
            refersTo = item
            // The outer id comes from the server ad id, so separate loads of the same Ad share it.
            id = "ad-" + adHolder.ad.ad_id
            dfpUnifiedNativeAd = unifiedNativeAd
            this.adHolder = adHolder
        }
    }

    /**
     * The header bidding template has its own format id; when it fires, the rival ad is served
     * with the template attached.
     */
    private fun AdLoader.Builder.addHeaderBiddingListener(
            adObservable: Subject<AdItemData>,
            flintWinAd: Ad): AdLoader.Builder {
        forCustomFormatAd("11863818", { nativeCustomTemplateAd ->
            onHeaderBidTemplateLoaded(flintWinAd, adObservable, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd, assetName ->
            onCustomTemplateTap(nativeCustomTemplateAd, assetName)
        })
        return this
    }

    /**
     * Serves the rival ad instead of an Ad Manager creative, linking the template to the rival's
     * item so its assets stay reachable.
     */
    private fun onHeaderBidTemplateLoaded(
            flintWinAd: Ad,
            adObservable: Subject<AdItemData>,
            nativeCustomTemplateAd: NativeCustomFormatAd) {
        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "DFP unified request header bidding ad loaded " + nativeCustomTemplateAd.getText("Hide"))
            }
        }
        // This changes the rival Ad's own item, which was passed in from the caller's ad list.
        flintWinAd.item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        val ad = AdItemData(flintWinAd)
        attachAdHolder(ad)
        adObservable.onNext(ad)
        adObservable.onComplete()
    }

    /**
     * Build an Ad Manager ad request and add targeting keys.
     *
     * @param neighboringUrls The neighboring URLs provided for GAM keyword targeting.
     * @param targetingKeyValues Extra ad targeting keys, or null if not present.
     */
    private fun buildAdManagerRequest(neighboringUrls: List<String>, targetingKeyValues: Map<String, Any>?): AdManagerAdRequest {
        // Merges the device keys, the caller's targeting and the location flag into one map, then
        // sends each entry as custom targeting.
        val dfpAdRequestBuilder = AdManagerAdRequest.Builder()

        // Send basic device parameters to DFP.
        val parameters = mutableMapOf<String, Any>().apply {
            // The base keys go in first, so caller targeting with the same key overrides them.
            put("connection", FlipboardManager.instance.reportingConnectionType.label())
            put("experiments", Experiments.targetingString())
            if (isBundleInstalled(FlipboardManager.instance.activity)) {
                put("bundle_status", "1")
            }

            val installPromotionId = if ("play-store" == "galaxy-store") "galaxystore" else AppPreferences.shared().getString("install_promotion_id", null)
            if (installPromotionId != null) {
                put("promotion", installPromotionId)
            }
            val usPrivacyString = ConsentManager.usPrivacyString()
            if (usPrivacyString != null) {
                put("us_privacy", usPrivacyString)
            }
            // Caller targeting is merged after the base keys, so on a name clash the caller's
            // value is the one sent.
            targetingKeyValues?.let {
                putAll(it)
            }
            // has_location is added last, so it overrides any caller value for that key.
            put("has_location", if (LocationPrompts.lastKnownLocation() == null) "0" else "1")
        }

        // Collections become multi-value targeting of their elements' strings, while other values
        // are sent via toString; for example, ad_position -1 becomes "-1".
        for (entry in parameters) {
            when (val entryValue = entry.value) {
                is Collection<*> -> {
                    dfpAdRequestBuilder.addCustomTargeting(entry.key, ArrayList(entryValue.map { it.toString() }))
                }
                else -> {
                    dfpAdRequestBuilder.addCustomTargeting(entry.key, entryValue.toString())
                }
            }
        }

        // Use the udid targeting value as the publisher provided id.
        (parameters["udid"] as? String)?.let {
            // A String udid in the merged map is also used as the publisher provided id; other
            // value types are ignored here.
            dfpAdRequestBuilder.setPublisherProvidedId(it)
        }

        with(AdTracker.log) {
            if (isEnabled()) {
                Log.d(if (this == AppLog.main) AppLog.tag() else AppLog.tag() + ": " + name(),
                        "DFP request info: Targeting key/values: ${parameters.entries.joinToString {
                            "(${it.key}, ${it.value}) "
                        }}")
            }
        }
        // The last known location, when there is one, is also attached to the request directly.
        val location = LocationPrompts.lastKnownLocation()
        location?.let {
            dfpAdRequestBuilder.setLocation(location)
        }

        // The neighboring URLs are logged at info level whenever a request is built.
        AdTracker.log.info("[GAM Request] Neighboring URLs ${neighboringUrls.joinToString(separator = ", ")}")
        // Keyword targeting by providing URL that is neighboring to the ad tag
        dfpAdRequestBuilder.setNeighboringContentUrls(neighboringUrls)

        return dfpAdRequestBuilder.build()
    }


    /**
     * Links an ad's item back to its holder. Group items link every child too, and a plain content
     * item is replaced by a native-ad wrapper; video and mraid items are left unwrapped.
     */
    private fun attachAdHolder(adItemData: AdItemData) {
        adItemData.ad.item?.apply {
            this.adHolder = adItemData
            // Group children get the holder so each one can report the ad; the group item itself
            // is not wrapped.
            if (this.isGroup) {
                this.items?.forEach {
                    it.adHolder = adItemData
                }
            } else if (!this.isVideoAd && !this.isMraidAd && !this.isMraidAdx) {
                // the content item is shown as a regular item wrapped in a native ad item
                adItemData.ad.item = buildContentAdItem(this, adItemData)
            }
        }
    }

    /**
     * Wraps a content item in a "native-ad" item with the same id and template, and hides the
     * content item's caret.
     */
    private fun buildContentAdItem(contentItem: FeedItem, adItemData: AdItemData): FeedItem {
        contentItem.hideCaretIcon = true
        val item = FeedItem()
        item.type = "native-ad"
        item.refersTo = contentItem
        item.id = contentItem.id
        item.adHolder = adItemData
        item.dfpNativeCustomTemplateAd = contentItem.dfpNativeCustomTemplateAd
        return item
    }

    /**
     * Builds the same inner and outer item pair as buildUnifiedNativeFeedItem, but reads text and
     * images from named template assets.
     */
    private fun buildCustomTemplateFeedItem(
            nativeCustomTemplateAd: NativeCustomFormatAd,
            adHolder: AdItemData): FeedItem {
        // main ad contents
        val item = FeedItem()
        item.id = "synthetic-dfp-native-ad-" + nativeCustomTemplateAd.hashCode()
        item.type = "native-adx"
        item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        item.title = nativeCustomTemplateAd.getText("headline")?.toString()?.nullIfBlank()
        item.strippedExcerptText = nativeCustomTemplateAd.getText("body")?.toString()?.nullIfBlank()
        item.authorDisplayName = nativeCustomTemplateAd.getText("advertiser")?.toString()?.nullIfBlank()
        item.callToActionText = nativeCustomTemplateAd.getText("call_to_action")?.toString()?.nullIfBlank()
        // The click URL is copied as is, without nullIfBlank.
        item.sourceURL = nativeCustomTemplateAd.getText("click_url")?.toString()
        // brand safety flag
        item.brandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"

        // content image
        val imageUrl = nativeCustomTemplateAd.getImage("image")
        if (imageUrl != null) {
            item.image = Image(null, null, imageUrl.uri.toString()).apply {
                drawable = imageUrl.drawable
                original_width = imageUrl.drawable?.intrinsicWidth ?: 0
                original_height = imageUrl.drawable?.intrinsicHeight ?: 0
            }
        }

        // logo
        val logoImageUrl = nativeCustomTemplateAd.getImage("logo")
        // The logo becomes the author image and keeps only its drawable, without size fields.
        if (logoImageUrl != null) {
            item.authorImage = Image(null, null, logoImageUrl.uri.toString()).apply {
                drawable = logoImageUrl.drawable
            }
        }

        // The inner item points back to the holder, as does the outer item built below.
        item.adHolder = adHolder

        // Return synthetic ad FeedItem that refers to the native ad
        return FeedItem().apply {
            type = "native-ad"
            refersTo = item
            id = "ad-" + adHolder.ad.ad_id
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            this.adHolder = adHolder
        }
    }

    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): AdUnit? {
        // Returns the first hint unit of type "dfp" that has a unit id, or null when there is
        // none.
        return adHints.units.firstOrNull { it.type == "dfp" && it.unit_id != null }
    }

    /**
     * Loads one ad for a fixed Ad Manager unit; promoted collection and storyboard templates use
     * it for their companion ads.
     */
    fun loadDfpRedirectAd(section: Section?, dfpUnitId: String,
                          pageWidthDp: Int, pageHeightDp: Int): Observable<AdItemData> {
        // Builds a synthetic native dfp_redirect ad, so buildAdObservable takes its redirect
        // branch even without section hints, because the item already has a unit id.
        val initialAd = Ad().apply {
            ad_type = "native"
            sub_type = "dfp_redirect"
            item = FeedItem("dfp-redirect").apply {
                this.dfp_unit_id = dfpUnitId
            }
        }

        // The unit id is kept as given, since both section and override replacement are off. The
        // load is non-briefing, allows video, does not count as scrolling, uses no TAM and has
        // position -1.
        return getSingleAdObservable(initialAd, pageWidthDp, pageHeightDp,
                false, true, false,
                neighboringUrls = emptyList(), section = section, useSectionUnitUId = false,
                enableAmazonTam = false, adPosition = -1)
    }

}
