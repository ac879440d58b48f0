/*
 * Builds ad request targeting parameters, decides brand-safety and version eligibility, fires
 * video-ad playback and interaction tracking, and runs the flow for reporting an ad. The tracking
 * methods that change shared progress are synchronized on this object, so the quartile flags in a
 * caller's BooleanArray are read and set under one lock. Reporting runs from showReportAdDialog to
 * reportAd, which sends the report on an IO thread. When that succeeds with a presigned URL and
 * upload is enabled, uploadReport sends a screenshot and JSON attachments. The limit-ad-tracking
 * flag is cached after the first successful Play Services lookup.
 */
package flipboard.gui.board

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import events.EditionChangedEvent
import experiments.ExperimentUtils
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.ScreenshotPool
import flipboard.app.flipping.ViewSnapshot
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.model.flapresponse.AdReportResponse
import flipboard.service.AdTracker
import flipboard.service.AppConfig
import flipboard.service.AppPreferences
import flipboard.service.BriefingAdManager
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import json.JsonSerializer
import network.UploadResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import app.settings.ConsentManager
import io.reactivex.rxjava3.core.Observable
import app.resources.BoolResources
import app.resources.StringRes
import app.settings2.DevSettingsFragment
import tracking.VideoAdSession
import tracking.VolumeHelper
import app.ui.ActionSheet
import flipboard.service.AdSettings
import app.ui.Logger
import app.ui.NativeAdHelper
import app.ui.SnackbarHelper
import util.logNonFatal
import util.DisplayUtils
import util.ViewUtils
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Optional

object AdHelper {
    /**
     * Counts failed advertising-ID lookups. Once it reaches 3, fetchLimitAdTracking stops calling
     * Play Services and returns false from the empty cache. Nothing here resets it.
     */
    private var adIdRetryCount: Int = 0
    private val logger: Logger = Logger.create(AdHelper.javaClass.simpleName)
    /**
     * Stays empty until a lookup succeeds. After that, every call returns the cached flag without
     * a new lookup.
     */
    private var cachedLimitAdTracking: Optional<Boolean> = Optional.empty()

    @JvmStatic
    fun getAdInsertionRangeFlipping(): Int {
        val defValue = -1
        val value = AppPreferences.defaultPrefs().getString("pref_key_ad_insertion_range_override_flipping", defValue.toString())?.toInt() ?: defValue
        // A stored override of 0 or more wins and is returned as is, even 0. The default -1 falls
        // through to the config value, which is raised to at least 1. Example: override unset and
        // config 0 gives 1; override "5" gives 5.
        return if (value > defValue) value else AppConfig.current().adInsertionRange.coerceAtLeast(1)
    }

    @JvmStatic
    fun getAdInsertionRangeNgl(): Int {
        val defValue = -1
        val value = AppPreferences.defaultPrefs().getString("pref_key_ad_insertion_range_override_ngl", defValue.toString())?.toInt() ?: defValue
        // Same override rule as the flipping range, but the fallback is the NGL config value, also
        // floored at 1.
        return if (value > defValue) value else AppConfig.current().getAdInsertionRangeNGL().coerceAtLeast(1)
    }

    @JvmStatic
    fun getAdPrepFlipping(): Int {
        val defValue = -1
        val value = AppPreferences.defaultPrefs().getString("pref_key_ad_prep_override_flipping", defValue.toString())?.toInt() ?: defValue
        // Unlike the insertion ranges, the config fallback is not floored, so a config value of 0
        // or below is returned unchanged.
        return if (value > defValue) value else AppConfig.current().adPrep
    }

    fun getAdPrepNgl(): Int {
        val defValue = -1
        val value = AppPreferences.defaultPrefs().getString("pref_key_ad_prep_override_ngl", defValue.toString())?.toInt() ?: defValue
        // Same rule as the flipping prep value, but the fallback is the NGL config value, again
        // not floored.
        return if (value > defValue) value else AppConfig.current().getAdPrepNGL()
    }

    @JvmStatic
    fun buildAdRequestParams(
        isScrolling: Boolean,
        fromBriefing: Boolean,
        adPosition: Int,
        canPlaceVideoAd: Boolean,
        adUnit: AdUnit?,
        brandSafetyTargetingKeys: BrandSafetyKeys?
    ): Map<String, Any> {
        // Starts from a copy of the ad unit's key-values, so keys set below overwrite same-named
        // kvs entries and leave the AdUnit's own map unchanged. toMutableMap yields a
        // LinkedHashMap, so toQueryString emits keys in insertion order.
        val map: MutableMap<String, Any> = adUnit?.kvs?.toMutableMap() ?: LinkedHashMap()

        // ngl is 1 for the scrolling feed and 0 for flipping.
        map["ngl"] = if (isScrolling) "1" else "0"
        map["ad_position"] = adPosition
        // Video autoplay is advertised only when all three checks pass: briefing autoplay, the
        // user's autoplay setting, and the caller allowing a video ad in this slot.
        map["autoplay_video_ok"] = if (BriefingAdManager.canAutoplay() && AdSettings.isAutoplayAllowed() && canPlaceVideoAd) "1" else "0"

        // The key is added only when enabled and is never sent as 0.
        if (isBrandSafetyEnabled(fromBriefing)) {
            map["brand_safety"] = "1"
        }

        // Each list is added only when non-empty. Lists are stored as list objects, so
        // toQueryString renders them with List.toString, for example [a, b].
        brandSafetyTargetingKeys?.let {
            if (it.brandSafetyTags.isNotEmpty()) {
                map["brand_safety_tags"] = it.brandSafetyTags
            }
            if (it.keywords.isNotEmpty()) {
                map["keywords"] = it.keywords
            }
            if (it.adjacentTopics.isNotEmpty()) {
                map["adjacent_topics"] = it.adjacentTopics
            }
            if (it.contentUrls.isNotEmpty()) {
                map["content_urls"] = it.contentUrls
            }
        }

        val fm = FlipboardManager
        map["connection"] = fm.instance.networkManager.connectionType
        map["experiments"] = ExperimentUtils.activeExperiments()

        if (DisplayUtils.isBundleInstalled(fm.instance.appContext)) {
            map["bundle_status"] = "1"
        }

        // The two literals differ, so the promotion comes from the stored install_promotion_id and
        // is omitted when none is saved.
        val installPromotion = if ("play-store" == "galaxy-store")
            "galaxystore"
        else
            AppPreferences.appPrefs().getString("install_promotion_id", null)

        if (installPromotion != null) {
            map["promotion"] = installPromotion
        }

        // Added only when ConsentManager returns a US privacy string.
        val us_privacy = ConsentManager.getUsPrivacyString()
        if (us_privacy != null) {
            map["us_privacy"] = us_privacy
        }

        brandSafetyTargetingKeys?.targetUrl?.let {
            map["turl"] = it
        }

        // The nullable Boolean becomes "1" or "0"; null leaves the key out.
        brandSafetyTargetingKeys?.firstAdjacentItemClean?.let {
            map["isFirstAdjacentItemClean"] = if (it) "1" else "0"
        }

        return map
    }

    @JvmStatic
    fun isBrandSafetyEnabled(fromBriefing: Boolean = false): Boolean {
        // Requires the device default locale to match Locale.US in both language and country, so
        // en_GB or es_US fail this check.
        val isOnlyForGrantsPassEdition = Locale.getDefault().language == Locale.US.language
                && Locale.getDefault().country == Locale.US.country
        // Because && stops early, fromBriefing true returns false before the version check.
        // isAdVersionSupported is therefore only reached with fromBriefing false and compares
        // against the non-briefing ceiling; a null minimum version also gives false.
        return !FlipboardManager.instance.isBrandSafetyExempt() && !fromBriefing && isOnlyForGrantsPassEdition && isAdVersionSupported(
            ConfigSettings.getConfigSetting().adBrandSafetyMinAppVersion,
            fromBriefing
        )
    }

    /**
     * Alias of isBrandSafetyEnabled with the briefing flag passed through.
     */
    fun brandSafetyRequired(fromBriefing: Boolean): Boolean = isBrandSafetyEnabled(fromBriefing)

    /** Brand safety of the scrolling (non-briefing) feed. */
    fun isBrandSafetyActive(): Boolean = isBrandSafetyEnabled(false)

    /**
     * Alias of isAdVersionSupported with the same null and ceiling rules.
     */
    fun meetsMinAppVersion(minAppVersion: String?, fromBriefing: Boolean): Boolean = isAdVersionSupported(minAppVersion, fromBriefing)

    /**
     * Exposed to Java as queryStringOf and delegates to the extension at the end of this object.
     */
    @JvmName("queryStringOf")
    fun toQueryString(params: Map<String, Any>): String = params.toQueryString()

    fun isAdReportButtonEnabled(): Boolean {
        return !AppConfig.current().disableAdReportButton
    }

    @JvmStatic
    @Synchronized
    fun firePauseTracking(metrics: AdMetricValues?, ad: Ad?, trackingList: List<Tracking>?, verificationComplete: Boolean) {
        AdTracker.fireInteractionMetric(metrics?.pause, ad, true, verificationComplete)
        // Only the first Tracking entry that has pause URLs is used; pause URLs in later entries
        // are ignored.
        val pauseUrls = trackingList?.firstOrNull { it.pause != null }?.pause
        fireUrls(pauseUrls)
    }

    @JvmStatic
    fun firePlaybackProgress(
        item: FeedItem?,
        position: Int,
        metrics: AdMetricValues?,
        videoSession: VideoAdSession?,
        videoDuration: Float,
        context: Context?,
        trackingList: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        verificationComplete: Boolean,
        viewVisible: Boolean
    ) {
        // Forwards every argument, with position as the percentage, and leaves isPersistentAd at
        // its default of false.
        firePlaybackPercent(
            item, position, metrics, videoSession, videoDuration, context,
            trackingList, firedQuartileMetrics, verificationComplete, viewVisible
        )
    }

    @JvmStatic
    @Synchronized
    fun firePlaybackPercent(
        item: FeedItem? = null,
        positionPercentage: Int,
        metrics: AdMetricValues?,
        videoSession: VideoAdSession? = null,
        videoDuration: Float = 0.0f,
        context: Context? = null,
        trackingList: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        verificationComplete: Boolean,
        viewVisible: Boolean,
        isPersistentAd: Boolean = false
    ) {
        // Out-of-range input is logged as non-fatal and dropped without touching any flag. In
        // range, positionPercentage / 25 picks the quartile index. Example: 60 gives 2, so the
        // walk is 2, 1, 0. If only index 0 already fired, 2 then 1 fire, highest first; 100 gives
        // index 4.
        if (positionPercentage !in 0..100) {
            logNonFatal(IllegalStateException("Position percentage is wrong $positionPercentage"))
            return
        }

        // Walk back from the current quartile and stop at the first one that already fired.
        (positionPercentage / 25 downTo 0)
            .takeWhile { !firedQuartileMetrics[it] }
            .forEach { position ->
                metrics ?: return@forEach
                // This line is reached only with metrics present. With null metrics the earlier
                // return skips setting the flag, so a later call retries that quartile. The flag
                // is set before the tracker call.
                firedQuartileMetrics[position] = true
                AdTracker.firePlaybackMetric(metrics.getImpressionForPosition(position), null, false, verificationComplete, viewVisible)
                // Without a tracking list, the flag and playback metric still fire, but URLs,
                // session callbacks and analytics for this quartile are skipped.
                trackingList ?: return@forEach

                val trackingRef = FlipboardManager
                when (position) {
                    0 -> {
                        fireUrls(trackingList.firstOrNull { it.start != null }?.start)
                        // Volume falls back to 0 when no context is given, and that value is
                        // passed to the session start.
                        val volume = context?.let { VolumeHelper.getVolume(it) } ?: 0f
                        // Session callbacks are posted to the main thread, while URLs and metrics
                        // fire on the caller's thread.
                        trackingRef.instance.runOnMainThread {
                            videoSession?.start(videoDuration, volume)
                        }
                        // Impressions fire only at quartile 0 and only for items that carry a
                        // flintAd.
                        if (item != null) {
                            item.flintAd?.let { flintAd ->
                                val impressionUrls = mutableListOf<String>()
                                flintAd.impression_tracking_urls?.let { urls ->
                                    impressionUrls.addAll(urls)
                                }
                                item.vast?.ad?.impression?.let { urls ->
                                    impressionUrls.addAll(urls)
                                }
                                AdTracker.fireTrackingUrls(
                                    flintAd.getImpressionValue(),
                                    AdTracker.TrackingEvent.IMPRESSION,
                                    impressionUrls,
                                    viewVisible,
                                    flintAd,
                                    null
                                )
                                trackingRef.instance.runOnMainThread { videoSession?.impressionOccurred() }
                            }
                        }
                        // The persistent-ad event is logged before the general 0% event.
                        if (isPersistentAd) {
                            trackingRef.instance.analytics.logEvent("see_persistent_video_ad", null)
                        }
                        trackingRef.instance.analytics.logEvent("playback_percent_0", null)
                    }

                    1 -> {
                        fireUrls(trackingList.firstOrNull { it.firstQuartile != null }?.firstQuartile)
                        trackingRef.instance.runOnMainThread { videoSession?.firstQuartile() }
                        trackingRef.instance.analytics.logEvent("playback_percent_25", null)
                    }

                    2 -> {
                        fireUrls(trackingList.firstOrNull { it.midpoint != null }?.midpoint)
                        trackingRef.instance.runOnMainThread { videoSession?.midpoint() }
                        trackingRef.instance.analytics.logEvent("playback_percent_50", null)
                    }

                    3 -> {
                        fireUrls(trackingList.firstOrNull { it.thirdQuartile != null }?.thirdQuartile)
                        trackingRef.instance.runOnMainThread { videoSession?.thirdQuartile() }
                        trackingRef.instance.analytics.logEvent("playback_percent_75", null)
                    }

                    // Completion also logs the persistent completion event when isPersistentAd is
                    // set.
                    4 -> {
                        fireUrls(trackingList.firstOrNull { it.complete != null }?.complete)
                        trackingRef.instance.runOnMainThread { videoSession?.complete() }
                        trackingRef.instance.analytics.logEvent("playback_percent_100", null)
                        if (isPersistentAd) {
                            trackingRef.instance.analytics.logEvent("persistent_video_ad_completed", null)
                        }
                    }
                }
            }
    }

    @Synchronized
    fun fireTapToExpandTracking(metrics: AdMetricValues?, ad: Ad?, videoSession: VideoAdSession? = null, trackingList: List<Tracking>? = null, verificationComplete: Boolean) {
        AdTracker.fireInteractionMetric(metrics?.tap_to_expand, ad, true, verificationComplete)
        // Unlike playback callbacks, the expand callback is called on the caller's thread instead
        // of being posted to the main thread.
        videoSession?.playerExpanded()
        val fullScreenUrls = trackingList?.firstOrNull { it.fullscreen != null }?.fullscreen
        fireUrls(fullScreenUrls)
    }

    /**
     * Null lists are ignored; empty lists are passed to AdTracker as they are.
     */
    private fun fireUrls(urls: List<String>?) {
        urls?.let { AdTracker.fireThirdPartyUrls(it) }
    }

    fun showReportAdDialog(activity: FlipboardActivity, section: Section?, ad: FeedItem, contentView: View) {
        // The exit event is built before the sheet opens and submitted from the dismiss listener,
        // with success taken from selectedAnswer.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
        usageEvent.set(CommonEventData.type, UsageEvent.EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            usageEvent.set(CommonEventData.item_id, it)
        }
        val dialog = ActionSheet.create(activity)
        var selectedAnswer = false
        // selectedAnswer is set before dismiss because dismissal leads to recordExitEvent, which
        // reads the captured variable. In the other order, a chosen option could be logged as
        // success 0.
        val onReportTypeSelected: (AdReportingType) -> Unit = { type ->
            selectedAnswer = true
            dialog.dismiss()
            reportAd(activity, section, ad, type, contentView)
        }

        dialog.addSubheaderRes(StringRes.report_ad_title)
        // Each option wrapper gets the same callback; the reporting type passed back is decided by
        // the wrapper.
        dialog.addActionRes(StringRes.report_ad_first_option, selected = false, onActionClickListener = ReportAdFirstOption(onReportTypeSelected))
        dialog.addActionRes(StringRes.report_ad_second_option, selected = false, onActionClickListener = ReportAdSecondOption(onReportTypeSelected))
        dialog.addActionRes(StringRes.report_ad_third_option, selected = false, onActionClickListener = ReportAdThirdOption(onReportTypeSelected))
        dialog.addActionRes(StringRes.report_ad_fourth_option, selected = false, onActionClickListener = ReportAdFourthOption(onReportTypeSelected))
        dialog.addActionRes(StringRes.report_ad_fifth_option, selected = false, onActionClickListener = ReportAdFifthOption(onReportTypeSelected))
        dialog.setOnDismissListener { dialogInterface -> recordExitEvent(usageEvent, selectedAnswer, dialogInterface) }
        dialog.show()

        // The enter event is submitted after show, separately from the exit event, with the same
        // query id when present.
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        enterEvent.set(CommonEventData.type, UsageEvent.EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            enterEvent.set(CommonEventData.item_id, it)
        }
        enterEvent.submit()
    }

    fun isAdVersionSupported(adCheckVersion: String?, fromBriefing: Boolean): Boolean {
        // A missing version means unsupported. Otherwise, the ad's minimum version, after
        // versionToInt, must be at or below a fixed ceiling chosen by fromBriefing.
        adCheckVersion ?: return false
        val fm = FlipboardManager
        return fm.instance.versionToInt(adCheckVersion) <= fm.instance.versionToInt(if (fromBriefing) "3.3.8" else "4.2.103")
    }

    fun getLimitAdTrackingObservable(context: Context): Observable<Boolean> {
        // The cache is read when this method is called, not at subscription. The lookup itself
        // runs inside map, on whichever thread subscribes.
        return Observable.just(cachedLimitAdTracking).map { maybeTrackAd ->
            fetchLimitAdTracking(context, maybeTrackAd)
        }
    }

    private fun fetchLimitAdTracking(context: Context, maybeTrackAd: Optional<Boolean>): Boolean {
        // Play Services is asked at most three times before giving up.
        return if (!maybeTrackAd.isPresent && adIdRetryCount < 3) {
            try {
                cachedLimitAdTracking = Optional.of(
                    AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled
                )
                // On success the flag is cached, so later calls take the else branch.
                cachedLimitAdTracking.get()
            } catch (e: Exception) {
                // Each failure increments the counter and returns false. The cache stays empty, so
                // the next call retries until the count reaches 3.
                adIdRetryCount++
                val log = Logger.current
                if (log.isEnabled) {
                    // The tag is the bare logger tag for the main logger, or the tag plus the
                    // logger name otherwise.
                    Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "Play Services not available")
                }
                cachedLimitAdTracking = Optional.empty()
                false
            }
        } else {
            // Returns the cached result, or false when the cache is empty and the retries are used
            // up.
            maybeTrackAd.orElse(false)
        }
    }

    @JvmStatic
    @Synchronized
    fun fireUrlsForRewind(metrics: AdMetricValues?, ad: Ad?, verificationComplete: Boolean) {
        // Rewind fires only the interaction metric; no third-party URLs are sent.
        AdTracker.fireInteractionMetric(metrics?.rewind, ad, true, verificationComplete)
    }

    private fun reportAd(activity: FlipboardActivity, section: Section?, ad: FeedItem, type: AdReportingType, parentView: View) {
        // Text and images come from the referenced item when the ad wraps one. Ad-level fields
        // such as advertiser, values and ids come from the ad itself.
        val originalItem = ad.refersTo ?: ad
        // Finds the linked ad unit from the section's ad hints; no section or no hints gives null.
        fun getLinkedAdUnit(): AdUnit? {
            return if (section == null) {
                null
            } else {
                val adHints = section.meta?.adHints
                if (adHints != null) {
                    NativeAdHelper.findDfpAdUnit(adHints)
                } else {
                    null
                }
            }
        }
        val linkedAdUnitId = getLinkedAdUnit()?.unit_id
        val title = originalItem.strippedTitle
        // Caption prefers the stripped excerpt, then the subtitle, then the caption.
        val caption = originalItem.strippedExcerptText ?: (originalItem.subtitle ?: originalItem.caption)
        val advertiser = ad.dfpUnifiedNativeAd?.advertiser ?: ad.advertiserName
        // creativeId takes a mediation adapter class name, from the ad holder first, then from the
        // native ad's response info.
        val creativeId = ad.adHolder?.ad?.mediationAdapterClassName
            ?: ad.dfpUnifiedNativeAd?.getResponseInfo()?.mediationAdapterClassName
        val imageUrl = originalItem.image?.image ?: originalItem.availableImage?.image
        val clickValue = ad.clickValue
        val impressionValue = ad.impressionValue
        val flintAdId = ad.flintAd?.flint_ad_id
        val orderId = ad.flintAd?.orderId
        val reportBody = AdReportingBody(
            title,
            caption,
            advertiser,
            creativeId,
            imageUrl,
            clickValue,
            impressionValue,
            flintAdId,
            orderId,
            linkedAdUnitId
        )
        val queryId = ad.adHolder?.ad?.queryId?.toString()
        val remoteId = section?.remoteId
        // Screenshot upload is off only when config disables attachments on a non-debug build;
        // debug builds always request it.
        val flipback = AppConfig.current().disableAdReportAttachmentUpload && !FlipboardManager.instance.isDebugBuild()
        val enableScreenshotUpload = !flipback

        // Both the query id and the section's remote id are required. Otherwise nothing is sent
        // and a non-fatal is logged.
        if (queryId != null && remoteId != null) {
            val reportRequest = FlipboardManager.instance.flapClient.api
                .reportAd(queryId, remoteId, type.name, enableScreenshotUpload, reportBody.wrapper)
            // The request runs on the IO thread and results are observed on the main thread.
            // Success may chain to uploadReport; failure is only logged.
            ViewUtils.onMainThread(ViewUtils.onIoThread(reportRequest))
                .doOnNext { report -> onReportSuccess(reportBody, enableScreenshotUpload, parentView, ad, type, report) }
                .doOnError(::onReportError)
                .subscribe(EditionChangedEvent())
        } else {
            logNonFatal(RuntimeException("No queryId To report ad with"))
        }
        // The confirmation snackbar shows at once, whether or not a request was sent and before
        // any request completes.
        SnackbarHelper.showMessage(parentView, activity, StringRes.report_ad_confirmation, null)
    }

    private fun onReportSuccess(
        reportBody: AdReportingBody,
        enableScreenshotUpload: Boolean,
        parentView: View,
        ad: FeedItem,
        type: AdReportingType,
        report: AdReportResponse
    ) {
        logger.infoFormat("Successfully reported ad %s", reportBody.toString())
        val presignedUrl = report.presignedUrl
        // Attachments are uploaded only when the server returned a presigned URL and upload is
        // enabled for this report.
        if (presignedUrl != null && enableScreenshotUpload) {
            uploadReport(presignedUrl, parentView, ad, reportBody, type)
        }
    }

    private fun onReportError(e: Throwable) {
        logNonFatal(e, "Error reporting ad")
    }

    private fun uploadReport(
        url: String,
        adView: View,
        ad: FeedItem,
        adReportingBody: AdReportingBody,
        reportType: AdReportingType
    ) {
        val context = adView.context
        // Reports of type irrelevant upload no screenshot. Other types capture the ad view from a
        // screenshot pool sized to the snapshot width.
        val snapshot: ViewSnapshot? = if (reportType != AdReportingType.irrelevant) {
            val w = ViewUtils.getDimension(context, BoolResources.snapshot_width)
            val screenshotPool = ScreenshotPool.getInstance(context, w)
            screenshotPool.captureView(adView)
        } else {
            null
        }

        // Any part may be null, whether from a missing snapshot, a failed image write or a
        // serializer returning null. The remaining parts are still sent.
        val upFile: RequestBody? = snapshot?.let { uploadSnapshot(it, context) }
        val jsonToUpload = JsonSerializer.toJson(ad)?.let { ViewUtils.jsonRequestBody(it) }
        val bodyAsRequestBody = JsonSerializer.toJson(adReportingBody)?.let { ViewUtils.jsonRequestBody(it) }

        val s3UploadResponse = FlipboardManager.instance
            .flapClient
            .api
            .uploadAdReportAttachments(url, AdSettings.clientInfo(), upFile, jsonToUpload, bodyAsRequestBody)

        // Same threading as the report request: IO for the upload, main thread for logging the
        // result.
        ViewUtils.onMainThread(ViewUtils.onIoThread(s3UploadResponse))
            .doOnNext { response -> logUploadSuccess(url, response) }
            .doOnError(::logUploadError)
            .subscribe(EditionChangedEvent())
    }

    private fun uploadSnapshot(snapshot: ViewSnapshot, context: Context): RequestBody? {
        val cacheDir = context.cacheDir
        val filePath = StringBuilder(cacheDir.absolutePath)
        // Adds a separator only when the cache path has no trailing slash.
        if (filePath[filePath.length - 1] != '/') {
            filePath.append('/')
        }
        filePath.append("report_ad_screenshot.jpg")
        val outFile = File(filePath.toString())
        // A single fixed file name is reused, and deleting it first gives each report a fresh
        // file.
        outFile.delete()
        return try {
            outFile.createNewFile()
            val bitmap = snapshot.bitmap
            SnackbarHelper.writeBitmap(bitmap, outFile)
            // The snapshot is returned to the pool only after its bitmap has been written.
            ScreenshotPool.recycle(snapshot)
            outFile.asRequestBody("image/jpeg".toMediaType())
        } catch (e: IOException) {
            logNonFatal(e, "Failed to upload ad info to S3")
            null
        }
    }

    private fun logUploadSuccess(s3Url: String, s3UploadResponse: UploadResponse?) {
        logger.info("Successfully uploaded ad info")
        // In debug builds the presigned URL is shown in a toast.
        if (FlipboardManager.instance.isDebugBuild()) {
            DevSettingsFragment.showDebugToast(s3Url)
        }
    }

    private fun logUploadError(throwable: Throwable) {
        logNonFatal(throwable, "Error reporting ad")
        if (FlipboardManager.instance.isDebugBuild()) {
            DevSettingsFragment.showDebugToast("There was an error uploading the ad payload")
        }
    }

    private fun recordExitEvent(usageEvent: UsageEvent, selectedAnswer: Boolean, dialogInterface: DialogInterface) {
        // success is 1 only when an option was chosen before dismissal.
        usageEvent.set(CommonEventData.success, if (selectedAnswer) 1 else 0)
        usageEvent.submit()
    }

    fun Map<String, Any>.toQueryString(): String
    {
        // Joins entries in map order, writing each key and value with toString as it is. Example:
        // ngl=1 and ad_position=3 give ngl=1&ad_position=3.
        return entries.joinToString("&") { entry -> "${entry.key}=${entry.value}" }
    }
}
