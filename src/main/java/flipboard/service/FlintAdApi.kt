/*
 * Declares the ad server's endpoints as Retrofit GET calls, each emitting the parsed response
 * through an Observable. The paths are relative, so they resolve under the base URL the Retrofit
 * instance is built with. Retrofit leaves a query parameter out of the URL when its value is null,
 * which is why most arguments are nullable.
 */
package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/** The Flint ad server's API (see [FlintAdService]). */
interface FlintAdApi {
    /**
     * value and timestamp are always sent; experiments is left out when null.
     */
    @GET("v1/ad")
    fun fetchAd(@Query("value") value: String, @Query("timestamp") timestamp: Long, @Query("experiments") experiments: Any?): Observable<FlintObject>

    /**
     * Reports one event of an ad, identified by value; reason is left out of the query when it is
     * null.
     */
    @GET("v1/impression")
    fun fetchImpression(
        @Query("value") value: String, @Query("event") event: String, @Query("timestamp") timestamp: Long,
        @Query("reason") reason: String?, @Query("experiments") experiments: Any?,
    ): Observable<FlintObject>

    /**
     * The counts and expand mode are nullable and are sent only when given.
     */
    @GET("v1/metric")
    fun fetchMetric(
        @Query("metric") metric: String, @Query("duration") duration: Long, @Query("timestamp") timestamp: Long,
        @Query("uniques_displayed") uniquesDisplayedCount: Int?, @Query("engagements") engagementCount: Int?,
        @Query("expand_mode") expandMode: Int?, @Query("experiments") experiments: Any?,
    ): Observable<FlintObject>

    /**
     * Each id in topicIds becomes its own topic_ids parameter. ngl is not nullable, so it is
     * always sent as true or false. Every nullable argument is left out when it is null.
     */
    @GET("v1/section_ads")
    fun fetchSectionAds(
        @Query("section_id") sectionId: String,
        @Query("partner_id") partnerId: String?,
        @Query("topic_ids") topicIds: List<String>?,
        @Query("page_index") pageIndex: Int,
        @Query("ad_type") adType: String?,
        @Query("ad_param_override") adParamOverride: String?,
        @Query("impression_value") impressionValue: String?,
        @Query("impression_event") impressionEvent: String?,
        @Query("impression_timestamp") impressionTimestamp: Long?,
        @Query("pages_since_last_ad") pagesSinceLastAd: Int?,
        @Query("subscription_status") subscriptionStatus: String?,
        @Query("access_token") accessToken: String?,
        @Query("root_topic") rootTopic: String?,
        @Query("refresh") refresh: Boolean?,
        @Query("video_interval") videoInterval: String?,
        @Query("experiments") experiments: Any?,
        @Query("ngl") isNgl: Boolean,
        @Query("us_privacy") usPrivacy: String?,
        @Query("ad_formats") adFormats: String?,
        @Query("gdpr_consent") gdprConsent: String?,
        @Query("custom_params") customParams: String?,
        @Query("lat") latitude: Double?,
        @Query("lng") longitude: Double?,
        @Query("extra") extra: String?,
    ): Observable<FlintObject>

    /**
     * The CharSequence arguments are sent as their string form. gateway is always sent, and
     * line_item_id, filter and lang only when they are not null.
     */
    @GET("v1/promoted_items")
    fun getAdPromotedItems(
        @Query("id") id: CharSequence, @Query("line_item_id") lineItemId: CharSequence?, @Query("filter") filter: CharSequence?,
        @Query("lang") lang: CharSequence?, @Query("gateway") gateway: Int,
    ): Observable<FeedItemStream>
}
