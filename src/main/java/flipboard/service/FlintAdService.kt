package flipboard.service

import android.content.Context
import android.os.Build
import android.util.Log

import app.settings.AdRequestSettings
import app.settings.ConsentManager
import app.settings.NavigationHelper
import app.ui.AppLogger
import app.ui.LocationPrompts
import app.ui.SnackbarHelper
import app.ui.VideoSupport

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics

import experiments.Experiments

import flipboard.gui.board.AdHelper
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject

import gp.u_2

import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import json.FlintObjects
import json.FlipmagVariables

import oo.b0_2
import oo.c_2
import oo.d0_2
import oo.d_2
import oo.e_2
import oo.w_2
import oo.z_2

import util.DisplayUtils
import util.ViewUtils

import vj.m_2

object FlintAdService {

    // Track advertising ID from Google Play Services
    private var advertisingId: String? = null
    private var limitAdTracking: Boolean = false

    // Retry count for fetching advertiser ID
    private var retryCount = 0

    private val adRequestInterceptor = w_2 { chain ->
        val req = chain.l().k().k()
        req.c("locale", Locale.getDefault().toString())
        req.c("device", FlipboardManager.instance.appInfo.device)
        req.c("model", FlipboardManager.instance.appInfo.model)
        req.c("udid", FlipboardManager.instance.udid)
        req.c("os_version", "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}")

        // Only try to fetch advertiser ID if not fetched yet and retries remain
        if (advertisingId == null && retryCount < 3) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.context)
                adInfo?.let {
                    advertisingId = it.getId()
                    limitAdTracking = it.isLimitAdTrackingEnabled()
                }
            } catch (e: Exception) {
                if (AppLogger.main.isEnabled) {
                    Log.w(AppLogger.tag, "Play Services not available", e)
                }
                retryCount = retryCount + 1
            }
        }

        if (advertisingId != null) {
            if (limitAdTracking != true) {
                req.c("advertising_id", advertisingId)
            } else {
                val uuid = UUID(0, 0)
                req.c("advertising_id", uuid.toString())
            }
            req.c("limit_ad_tracking", limitAdTracking.toString())
        }

        val headers = req.d()
        val r = chain.l().i().k(headers)
        val userAgent = DisplayUtils.getUserAgents(FlipboardManager.instance.appContext).first
        if (userAgent != null) {
            val encodedUserAgent = SnackbarHelper.formatFlipboardAndroidUserAgent(userAgent)
            r.d("User-Agent", encodedUserAgent)
        }
        chain.a(r.b())
    }

    private val userHeaderInterceptorLazy = lazy {
        object : w_2 {
            override fun a(chain: w_2.a_2): d0_2 {
                val req = chain.l().k().k()
                req.c("user_id", FlipboardManager.instance.user.uid)
                req.c("ver", FlipboardManager.instance.appInfo.version)
                val newHeaders = req.d()
                return chain.a(chain.l().i().k(newHeaders).b())
            }
        }
    }

    private val trackingInterceptor = w_2 { chain ->
        val next = chain.l()
        val url = next.k().toString()
        FlipboardManager.instance.networkTracker.trackNetworkUrl(url)
        chain.a(next)
    }

    private val briefingHeaderInterceptorLazy = lazy {
        object : w_2 {
            override fun a(chain: w_2.a_2): d0_2 {
                val req = chain.l().k().k()
                req.c("isFlipboardInstalled", "true")
                briefingUserIdSupplier?.invoke()?.let { req.c("user_id", it) }
                req.c("ver", "0.73")
                versionSupplier?.invoke()?.let {
                    req.c("app_version", it)
                }
                req.c("user_id_type", "flipboard_briefing_access_token")
                val headers = req.d()
                return chain.a(chain.l().i().k(headers).b())
            }
        }
    }

    private val briefingClientLazy = lazy {
        val z2 = FlipboardManager.instance.networkManager.httpClient
        val builder = z2.E()
        val list = builder.J()
        list.add(adRequestInterceptor)
        list.add(briefingHeaderInterceptor)
        list.add(trackingInterceptor)
        buildRetrofit(builder.b()).e().b(FlintAdApi::class.java)
    }
    private val flipboardClientLazy = lazy {
        val z2 = FlipboardManager.instance.networkManager.httpClient
        val builder = z2.E()
        val list = builder.J()
        list.add(adRequestInterceptor)
        list.add(userHeaderInterceptor)
        list.add(trackingInterceptor)
        buildRetrofit(builder.b()).e().b(FlintAdApi::class.java)
    }

    private val adApiClientLazy = lazy {
        val z2 = FlipboardManager.instance.networkManager.httpClient
        val builder = z2.E()
        buildRetrofit(builder.b(), "https://adapi.example/").e().b(FlintAdApi::class.java)
    }

    private val brandSafetyClientLazy = lazy {
        val z2 = FlipboardManager.instance.networkManager.httpClient
        val brandSafetyCacheDir = FlipboardManager.instance.appContext.getDir("brand-safety-cache", Context.MODE_PRIVATE)
        z2.E().c(c_2(brandSafetyCacheDir, 10L * 1024 * 1024) ).b()
    }

    private val brandSafetyClient: z_2
        get() = brandSafetyClientLazy.value

    // Overrides ad fetching to return the FlintObject returned by this function if not null. Null should be returned
    // if the request should be passed through to the actual backend.
    private var fetchOverride: ((String) -> m_2<FlintObject>?)? = null

    // Overrides ad impression logging. See [fetchOverride]
    private var impressionListener: ((String, String) -> m_2<FlintObject>?)? = null

    // Supplies an ad to return instead of requesting one, if not null.
    private var fallbackAdSupplier: (() -> m_2<FlintObject>?)? = null

    // Supplies the user ID to use when requesting ads from briefing.
    var briefingUserIdSupplier: (() -> String?)? = null
        private set

    // Supplies the app version to use when requesting briefing ads.
    var versionSupplier: (() -> String?)? = null
        private set

    private val briefingHeaderInterceptor
        get() = briefingHeaderInterceptorLazy.value

    private val briefingClient: FlintAdApi
        get() {
            return briefingClientLazy.value
        }

    private val userHeaderInterceptor
        get() = userHeaderInterceptorLazy.value

    // Unlike the briefing client, this leaves out the isFlipboardInstalled header.
    private val flipboardClient: FlintAdApi
        get() {
            return flipboardClientLazy.value
        }

    private fun clientFor(useBriefingToken: Boolean): FlintAdApi {
        return if (useBriefingToken) briefingClient else flipboardClient
    }

    @JvmStatic
    fun fetchAd(value: String, timestamp: Long, fromBriefing: Boolean): m_2<FlintObject> {
        val result = fetchOverride?.invoke(value)
        if (result != null) {
            return result
        }

        val api = clientFor(fromBriefing)
        return api.fetchAd(value, timestamp, Experiments.getRunningExperimentsList())
    }

    @JvmStatic
    fun fetchImpression(value: String, event: String, timestamp: Long, fromBriefing: Boolean, reason: String?): m_2<FlintObject> {
        impressionListener?.invoke(value, event)?.let {
            return it
        }
        val api = clientFor(fromBriefing)
        return api.fetchImpression(value, event, timestamp, reason, Experiments.getRunningExperimentsList())
    }

    @JvmStatic
    fun fetchMetric(metric: String, duration: Long, timestamp: Long, uniquesDisplayedCount: Int?, engagementCount: Int?, expandMode: Int?, fromBriefing: Boolean): m_2<FlintObject> {
        val api = clientFor(fromBriefing)
        return api.fetchMetric(metric, duration, timestamp, uniquesDisplayedCount, engagementCount, expandMode, Experiments.getRunningExperimentsList())
    }

    @JvmStatic
    fun fetchSectionAds(sectionId: String, partnerId: String?, topicIds: List<String>?, pageIndex: Int, impressionValue: String?, impressionEvent: String?, impressionTimestamp: Long?, pagesSinceLastAd: Int?, subscriptionStatus: String?, rootTopic: String?, refresh: Boolean?, fromBriefing: Boolean, isNgl: Boolean, customParams: Map<String, Any>?, canPlaceVideo: Boolean = true, adFormats: String? = null): m_2<FlintObject> {
        val adTypes = AdOverrideSettings.getAdOverrides()
        var adType: String? = null
        if (adTypes != null) {
            val ads = adTypes.split(",")
            adType = ads[overrideIndex % ads.size]
            val log = AdTracker.log
            if (log.isEnabled) {
                Log.d(if (log == AppLogger.main) AppLogger.tag else AppLogger.tag + ": " + log.name, "ad override: $adType")
            }
            overrideIndex = overrideIndex + 1
        }
        val ccpa = AdOverrideSettings.getAdParamOverride()
        val videoInterval = if (!VideoSupport.isVideoEnabled() || !canPlaceVideo) "never" else null
        val token = FlipboardManager.instance.networkManager.accessToken
        val ccpaValue = if (ConsentManager.getCcpaApplies()) ConsentManager.getUsPrivacyString() else null
        val gdprValue = if (NavigationHelper.gdprApplies()) NavigationHelper.getGdprConsentString() else null
        val lat = LocationPrompts.getCachedLocation()?.latitude
        val lng = LocationPrompts.getCachedLocation()?.longitude
        if (impressionListener != null && impressionValue != null) {
            if (impressionEvent != null && impressionTimestamp != null) {
                impressionListener?.invoke(impressionValue, impressionEvent)
            }
        }
        fallbackAdSupplier?.invoke()?.let {
            return it
        }
        val api = clientFor(fromBriefing)
        return api.fetchSectionAds(sectionId, partnerId, topicIds, pageIndex, adType, ccpa, impressionValue, impressionEvent, impressionTimestamp, pagesSinceLastAd, subscriptionStatus, token, rootTopic, refresh, videoInterval, Experiments.getRunningExperimentsList(), isNgl, ccpaValue, adFormats, gdprValue, customParams?.let {
            AdHelper.toQueryString(it)
        }, lat, lng, AdRequestSettings.getExtraParameter()).E {
            // Logs the received ad to Crashlytics for debug users
            logAdReceived(it)
        }
    }

    private var overrideIndex = 0

    private fun logAdReceived(flintObject: FlintObject) {
        if (ConfigSettings.configSetting.getDebugUsers().contains(FlipboardManager.instance.user.uid)) {
            FlintObjects.describe(flintObject)?.let {
                FirebaseCrashlytics.getInstance().c("Flint Ad Received - $it")
            }
        }
    }

    // Fetches and parses the brand safety keys at the given url.
    fun fetchBrandSafetyKeys(url: String): m_2<BrandSafetyKeys> {
        val cacheControl = d_2.a_2().c(30, TimeUnit.DAYS).a()
        val request = b0_2.a_2().c(cacheControl).j(url).b()
        return ViewUtils.toAsync(
            m_2.d0(
                brandSafetyClient.a(
                    request
                )
            )
        ).e0 { response: e_2 ->
            response.k().use { responseBody: d0_2 ->
                val mediaType = responseBody.a()
                FlipmagVariables.fromJson(mediaType?.a(), BrandSafetyKeys::class.java)
            }
        }
    }

    private fun buildRetrofit(httpClient: z_2, serverBaseUrl: String? = null): u_2.b_2 {
        val builder = u_2.b_2()

        builder.a(hp.h_2.d())
        builder.g(httpClient)
        val theServerBaseUrl = serverBaseUrl ?: AdOverrideSettings.getFlintServerUrl()
        builder.c(if (theServerBaseUrl.endsWith("/")) theServerBaseUrl else "$theServerBaseUrl/")
        builder.b(ip.a_2.g(FlipmagVariables.getGson()))
        return builder
    }

    private val adApiClient: FlintAdApi
        get() {
            return adApiClientLazy.value
        }

    @JvmStatic
    fun fetchPromotedStream(id: CharSequence, lineItemId: CharSequence?, filter: CharSequence?, lang: CharSequence?, gateway: Int = 0): m_2<FeedItemStream> {
        return adApiClient.getAdPromotedItems(id, lineItemId, filter, lang, gateway)
    }
}
