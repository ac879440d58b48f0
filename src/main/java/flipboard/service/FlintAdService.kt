/*
 * Sends ad, impression, metric and promoted-content requests through Retrofit clients built lazily
 * on first use from the app's shared OkHttp client. The fromBriefing flag on each public call
 * picks one of two ad clients. Both add device and advertising-ID headers and a URL tracker; one
 * adds the signed-in user's headers, the other briefing headers. Promoted streams use a third
 * client with a fixed base URL, and brand safety keys a separate client with a disk cache. The
 * advertising ID and its limit flag are stored here once looked up and shared by every later
 * request.
 */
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

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import json.FlintObjects
import json.FlipmagVariables

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import util.DisplayUtils
import util.ViewUtils

import io.reactivex.rxjava3.core.Observable

object FlintAdService {

    // Track advertising ID from Google Play Services
    private var advertisingId: String? = null
    /**
     * Only read once advertisingId is set; it stays false until a lookup succeeds.
     */
    private var limitAdTracking: Boolean = false

    // Retry count for fetching advertiser ID
    private var retryCount = 0

    /**
     * Adds locale, device, model, udid, OS version and, when known, the advertising headers to
     * each request, then sets the User-Agent. Both ad clients use this one instance, so the
     * advertising ID state is shared between them.
     */
    private val adRequestInterceptor = Interceptor { chain ->
        val req = chain.request().headers.newBuilder()
        req.add("locale", Locale.getDefault().toString())
        req.add("device", FlipboardManager.instance.appInfo.device)
        req.add("model", FlipboardManager.instance.appInfo.model)
        req.add("udid", FlipboardManager.instance.udid)
        req.add("os_version", "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}")

        // Only try to fetch advertiser ID if not fetched yet and retries remain
        if (advertisingId == null && retryCount < 3) {
            // The lookup blocks on the thread running the call. Only exceptions count as retries:
            // after three failures (retryCount 0, 1 and 2 each failing) no lookup is tried again,
            // while a null result leaves the count unchanged, so lookups continue on later
            // requests.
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

        // With no ID, both advertising_id and limit_ad_tracking are left out.
        if (advertisingId != null) {
            if (limitAdTracking != true) {
                req.add("advertising_id", advertisingId!!)
            } else {
                // When the user limits ad tracking, the real ID is withheld and a UUID of all zero
                // bits is sent in its place.
                val uuid = UUID(0, 0)
                req.add("advertising_id", uuid.toString())
            }
            req.add("limit_ad_tracking", limitAdTracking.toString())
        }

        val headers = req.build()
        // headers() replaces the whole header set, but the builder started from the request's own
        // headers, so the originals are kept and the additions appended after them.
        val r = chain.request().newBuilder().headers(headers)
        // Only the first value of the returned pair is used; when it is null the request keeps
        // whatever User-Agent it already had.
        val userAgent = DisplayUtils.getUserAgents(FlipboardManager.instance.appContext).first
        if (userAgent != null) {
            val encodedUserAgent = SnackbarHelper.formatFlipboardAndroidUserAgent(userAgent)
            r.header("User-Agent", encodedUserAgent)
        }
        chain.proceed(r.build())
    }

    /**
     * Reads the user's uid and the app version on every request, so a change of user shows up in
     * the next call without rebuilding the client.
     */
    private val userHeaderInterceptorLazy = lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val req = chain.request().headers.newBuilder()
                req.add("user_id", FlipboardManager.instance.user.uid)
                req.add("ver", FlipboardManager.instance.appInfo.version)
                val newHeaders = req.build()
                return chain.proceed(chain.request().newBuilder().headers(newHeaders).build())
            }
        }
    }

    /**
     * Reports every request URL to the network tracker, then passes the request on unchanged.
     */
    private val trackingInterceptor = Interceptor { chain ->
        val next = chain.request()
        val url = next.url.toString()
        FlipboardManager.instance.networkTracker.trackNetworkUrl(url)
        chain.proceed(next)
    }

    /**
     * The suppliers are read on each request; one that is unset or returns null leaves its header
     * out, while the fixed headers are always added.
     */
    private val briefingHeaderInterceptorLazy = lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val req = chain.request().headers.newBuilder()
                req.add("isFlipboardInstalled", "true")
                briefingUserIdSupplier?.invoke()?.let { req.add("user_id", it) }
                req.add("ver", "0.73")
                versionSupplier?.invoke()?.let {
                    req.add("app_version", it)
                }
                req.add("user_id_type", "flipboard_briefing_access_token")
                val headers = req.build()
                return chain.proceed(chain.request().newBuilder().headers(headers).build())
            }
        }
    }

    /**
     * newBuilder() keeps the shared client's settings and interceptors and appends these three,
     * which run in list order: ad headers, briefing headers, then URL tracking.
     */
    private val briefingClientLazy = lazy {
        val z2 = FlipboardManager.instance.networkManager.httpClient
        val builder = z2.newBuilder()
        val list = builder.interceptors()
        list.add(adRequestInterceptor)
        list.add(briefingHeaderInterceptor)
        list.add(trackingInterceptor)
        buildRetrofit(builder.build()).build().create(FlintAdApi::class.java)
    }
    private val flipboardClientLazy = lazy {
        val z2 = FlipboardManager.instance.networkManager.httpClient
        val builder = z2.newBuilder()
        val list = builder.interceptors()
        list.add(adRequestInterceptor)
        list.add(userHeaderInterceptor)
        list.add(trackingInterceptor)
        buildRetrofit(builder.build()).build().create(FlintAdApi::class.java)
    }

    /**
     * Uses a fixed base URL instead of the configurable Flint server and adds none of the ad, user
     * or briefing interceptors.
     */
    private val adApiClientLazy = lazy {
        val z2 = FlipboardManager.instance.networkManager.httpClient
        val builder = z2.newBuilder()
        buildRetrofit(builder.build(), "https://adapi.example/").build().create(FlintAdApi::class.java)
    }

    /**
     * Responses are cached in a private app directory limited to 10 × 1024 × 1024 = 10,485,760
     * bytes, which lets fetchBrandSafetyKeys reuse earlier responses.
     */
    private val brandSafetyClientLazy = lazy {
        val z2 = FlipboardManager.instance.networkManager.httpClient
        val brandSafetyCacheDir = FlipboardManager.instance.appContext.getDir("brand-safety-cache", Context.MODE_PRIVATE)
        z2.newBuilder().cache(Cache(brandSafetyCacheDir, 10L * 1024 * 1024) ).build()
    }

    private val brandSafetyClient: OkHttpClient
        get() = brandSafetyClientLazy.value

    // Overrides ad fetching to return the FlintObject returned by this function if not null. Null should be returned
    // if the request should be passed through to the actual backend.
    private var fetchOverride: ((String) -> Observable<FlintObject>?)? = null

    // Overrides ad impression logging. See [fetchOverride]
    private var impressionListener: ((String, String) -> Observable<FlintObject>?)? = null

    // Supplies an ad to return instead of requesting one, if not null.
    private var fallbackAdSupplier: (() -> Observable<FlintObject>?)? = null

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

    /**
     * true selects the client with briefing headers, false the one with the signed-in user's
     * headers.
     */
    private fun clientFor(useBriefingToken: Boolean): FlintAdApi {
        return if (useBriefingToken) briefingClient else flipboardClient
    }

    /**
     * A non-null result from fetchOverride is returned as is and no request is made; an unset hook
     * or a null result falls through to the network.
     */
    @JvmStatic
    fun fetchAd(value: String, timestamp: Long, fromBriefing: Boolean): Observable<FlintObject> {
        val result = fetchOverride?.invoke(value)
        if (result != null) {
            return result
        }

        val api = clientFor(fromBriefing)
        return api.fetchAd(value, timestamp, Experiments.getRunningExperimentsList())
    }

    /**
     * Same short-circuit as fetchAd, with impressionListener given only the value and event.
     */
    @JvmStatic
    fun fetchImpression(value: String, event: String, timestamp: Long, fromBriefing: Boolean, reason: String?): Observable<FlintObject> {
        impressionListener?.invoke(value, event)?.let {
            return it
        }
        val api = clientFor(fromBriefing)
        return api.fetchImpression(value, event, timestamp, reason, Experiments.getRunningExperimentsList())
    }

    /**
     * Has no override hook, so it always goes to the chosen client.
     */
    @JvmStatic
    fun fetchMetric(metric: String, duration: Long, timestamp: Long, uniquesDisplayedCount: Int?, engagementCount: Int?, expandMode: Int?, fromBriefing: Boolean): Observable<FlintObject> {
        val api = clientFor(fromBriefing)
        return api.fetchMetric(metric, duration, timestamp, uniquesDisplayedCount, engagementCount, expandMode, Experiments.getRunningExperimentsList())
    }

    /**
     * Builds the ad request from override settings, consent state and the cached location, reports
     * any carried impression to impressionListener, then returns either the fallback ad or the
     * server call.
     */
    @JvmStatic
    fun fetchSectionAds(sectionId: String, partnerId: String?, topicIds: List<String>?, pageIndex: Int, impressionValue: String?, impressionEvent: String?, impressionTimestamp: Long?, pagesSinceLastAd: Int?, subscriptionStatus: String?, rootTopic: String?, refresh: Boolean?, fromBriefing: Boolean, isNgl: Boolean, customParams: Map<String, Any>?, canPlaceVideo: Boolean = true, adFormats: String? = null): Observable<FlintObject> {
        // A comma-separated override list is walked round-robin across calls: with "a,b", calls
        // take a, b, a as overrideIndex goes 0, 1, 2. With no overrides adType stays null and the
        // index does not advance.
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
        // "never" when video is off globally or for this placement; otherwise null.
        val videoInterval = if (!VideoSupport.isVideoEnabled() || !canPlaceVideo) "never" else null
        val token = FlipboardManager.instance.networkManager.accessToken
        // Each consent string is sent only when its rule applies; otherwise the value is null.
        val ccpaValue = if (ConsentManager.getCcpaApplies()) ConsentManager.getUsPrivacyString() else null
        val gdprValue = if (NavigationHelper.gdprApplies()) NavigationHelper.getGdprConsentString() else null
        // Both come from the cached location and are null when none is cached.
        val lat = LocationPrompts.getCachedLocation()?.latitude
        val lng = LocationPrompts.getCachedLocation()?.longitude
        // The listener hears of an impression only when value, event and timestamp are all
        // present; its return value is ignored and the ad request still goes ahead.
        if (impressionListener != null && impressionValue != null) {
            if (impressionEvent != null && impressionTimestamp != null) {
                impressionListener?.invoke(impressionValue, impressionEvent)
            }
        }
        // A non-null fallback ad replaces the server call, after the override index has already
        // advanced.
        fallbackAdSupplier?.invoke()?.let {
            return it
        }
        val api = clientFor(fromBriefing)
        // Custom params are flattened into a single query string, and each ad emitted passes
        // through logAdReceived.
        return api.fetchSectionAds(sectionId, partnerId, topicIds, pageIndex, adType, ccpa, impressionValue, impressionEvent, impressionTimestamp, pagesSinceLastAd, subscriptionStatus, token, rootTopic, refresh, videoInterval, Experiments.getRunningExperimentsList(), isNgl, ccpaValue, adFormats, gdprValue, customParams?.let {
            AdHelper.toQueryString(it)
        }, lat, lng, AdRequestSettings.getExtraParameter()).doOnNext {
            // Logs the received ad to Crashlytics for debug users
            logAdReceived(it)
        }
    }

    /**
     * Shared by all fetchSectionAds calls and never reset, so the override cycle continues across
     * sections.
     */
    private var overrideIndex = 0

    /**
     * Writes to Crashlytics only for users whose uid is in the configured debug list, and only
     * when the object can be described.
     */
    private fun logAdReceived(flintObject: FlintObject) {
        if (ConfigSettings.configSetting.getDebugUsers().contains(FlipboardManager.instance.user.uid)) {
            FlintObjects.describe(flintObject)?.let {
                FirebaseCrashlytics.getInstance().log("Flint Ad Received - $it")
            }
        }
    }

    // Fetches and parses the brand safety keys at the given url.
    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        // A maxStale of 30 days lets the disk cache answer with a response up to 30 days past its
        // expiry instead of going to the network.
        val cacheControl = CacheControl.Builder().maxStale(30, TimeUnit.DAYS).build()
        val request = Request.Builder().cacheControl(cacheControl).url(url).build()
        // The blocking execute() runs each time the Observable is subscribed, not when this method
        // is called.
        return ViewUtils.toAsync(
            Observable.fromCallable {
                brandSafetyClient.newCall(
                    request
                ).execute()
            }
        ).map { response: Response ->
            response.use {
                // use closes the response after reading; when parsing yields null, an IOException
                // naming the url is thrown and delivered as an error.
                FlipmagVariables.fromJson(it.body?.string(), BrandSafetyKeys::class.java) ?: throw java.io.IOException("Invalid brand safety keys at $url")
            }
        }
    }

    /**
     * Returns the builder unbuilt so callers finish it with build(); a null serverBaseUrl falls
     * back to the configured Flint server URL.
     */
    private fun buildRetrofit(httpClient: OkHttpClient, serverBaseUrl: String? = null): Retrofit.Builder {
        val builder = Retrofit.Builder()

        builder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        builder.client(httpClient)
        val theServerBaseUrl = serverBaseUrl ?: AdOverrideSettings.getFlintServerUrl()
        // Retrofit rejects a base URL without a trailing slash, so one is appended when missing; a
        // value already ending in "/" is used as is.
        builder.baseUrl(if (theServerBaseUrl.endsWith("/")) theServerBaseUrl else "$theServerBaseUrl/")
        builder.addConverterFactory(GsonConverterFactory.create(FlipmagVariables.getGson()))
        return builder
    }

    private val adApiClient: FlintAdApi
        get() {
            return adApiClientLazy.value
        }

    /** The items of a promoted storyboard. */
    @JvmStatic
    fun getStoryboard(id: CharSequence, lineItemId: CharSequence?, filter: CharSequence?, lang: CharSequence?, gateway: Int): Observable<FeedItemStream> =
        fetchPromotedStream(id, lineItemId, filter, lang, gateway)

    /** A promoted collection: its section item with the items inside. */
    @JvmStatic
    fun getCollectionWithSection(id: CharSequence, lineItemId: CharSequence?, filter: CharSequence?, lang: CharSequence?): Observable<FeedItemStream> =
        fetchPromotedStream(id, lineItemId, filter, lang)

    /**
     * gateway defaults to 0, which getCollectionWithSection relies on.
     */
    @JvmStatic
    fun fetchPromotedStream(id: CharSequence, lineItemId: CharSequence?, filter: CharSequence?, lang: CharSequence?, gateway: Int = 0): Observable<FeedItemStream> {
        return adApiClient.getAdPromotedItems(id, lineItemId, filter, lang, gateway)
    }
}
