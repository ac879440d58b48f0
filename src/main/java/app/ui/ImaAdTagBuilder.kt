/*
 * Builds the IMA preroll ad tag and the ads loader that plays it. buildPrerollTag starts from the
 * preroll tag in config settings and merges its existing cust_params with item, section, ad and
 * request targeting. It then sets iu, us_privacy, npa and description_url and returns the tag as a
 * Uri, or null when the configured tag does not parse. createVideoPlayer is separate and only
 * wires IMA settings and the caller's listeners into a VideoAdsLoader.
 */
package app.ui

import adsloader.VideoAdsLoader
import android.content.Context
import android.net.Uri
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import flipboard.gui.board.AdHelper
import flipboard.model.BrandSafetyKeys
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdConfig
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.settings.ConsentManager
import app.settings.NavigationHelper
import urls.VastTag
import flipboard.service.UrlUtils
import app.ui.NativeAdHelper.findDfpAdUnit
import java.util.Locale

private val logger = Logger.create("ima_video_helper")

/**
 * Builds preroll ad tags and ads loaders for the Google IMA SDK.
 */
object ImaAdTagBuilder {

    /**
     * Prepare a tag that can serve interactivemedia module.
     */
    @Suppress("ReturnCount")
    fun buildPrerollTag(section: Section, feedItem: FeedItem, ad: Ad?, brandSafetyTargetingKeys: BrandSafetyKeys?): Uri? {
        logger.d("Preroll video tag [before]: ${ConfigSettings.getConfigSetting().prerollVideoAdTag}")
        VastTag.parse(ConfigSettings.getConfigSetting().prerollVideoAdTag)?.let { original ->
            val builder = original.newBuilder()
            // Seeded with the configured cust_params pairs, so keys added below replace configured
            // values of the same name while other configured targeting is kept.
            val params = mutableMapOf<String, String>()
            UrlUtils.decode(original.queryParameter("cust_params"))?.split("&")?.forEach {
                val splitted = it.split("=")
                params[splitted[0]] = splitted[1]
            }
            feedItem.partnerID?.let {
                params["publisher_id"] = it
            }
            // Example: a duration of 200 falls in 181..420 and is sent as video_duration=m.
            params["video_duration"] = getDurationBucket(feedItem.duration)
            params["section_id"] = section.remoteId
            params["topics"] = feedItem.relatedTopicTags.joinToString(",")
            if (ad?.isVast == true) {
                // Both values go into an ordered set of non-null entries. The AdConfig value wins,
                // and ad.flcpm is used only when that value is null.
                setOfNotNull(AdConfig.getFLCPM(), ad.flcpm).firstOrNull()?.let {
                    params["FLCPM"] = it
                }
                ad.item?.getVastCDNKey()?.let {
                    params["vastCDNKey"] = it
                }
            }
            ad?.flint_bidder?.let {
                params["flint_bidder"] = it
            }
            ad?.flint_ad_id?.let {
                params["flint_ad_id"] = it
            }

            val refresh = section.needsRefresh()
            val isSignedIn = FlipboardManager.instance.user.isSignedIn()
            val dfpAdUnit = section.meta.adHints?.let {
                findDfpAdUnit(it)
            }
            val requestParams = AdHelper.buildAdRequestParams(refresh, isSignedIn, 0, true, dfpAdUnit, brandSafetyTargetingKeys)
            // Applied last, so request params override earlier keys. Collections are joined with
            // commas, e.g. [a, b] becomes a,b.
            requestParams.forEach {
                if (it.value is Collection<*>) {
                    params[it.key] = (it.value as Collection<*>).joinToString(",")
                } else {
                    params[it.key] = it.value.toString()
                }
            }
            // Rewritten as key=value pairs joined by &, in the map's insertion order with
            // configured keys first.
            builder.setQueryParameter("cust_params", params.entries.joinToString("&") { "${it.key}=${it.value}" })

            original.queryParameter("description_url")?.let { desc ->
                if (desc == "[placeholder]") {
                    builder.setQueryParameter("description_url", feedItem.sourceURL ?: desc)
                }
            }

            // Add iu parameter
            AdConfig.getAdUnit()?.let {
                builder.setQueryParameter("iu", it)
            }
            // Add us_privacy parameter
            ConsentManager.usPrivacyString()?.let {
                builder.setQueryParameter("us_privacy", it)
            }
            // Any non-blank personalization value sets npa=1, whatever its content.
            if (!NavigationHelper.getAdPersonalization().isNullOrBlank()) {
                builder.setQueryParameter("npa", "1")
            }
            val resultTag = builder.toString()
            logger.d("Preroll video tag [after] : $resultTag")
            return Uri.parse(resultTag)
        }
        return null
    }

    fun createVideoPlayer(
        context: Context,
        adEventListener: AdEvent.AdEventListener,
        adErrorListener: AdErrorEvent.AdErrorListener
    ): VideoAdsLoader {
        // The IMA SDK gets the device's default language before the loader is built with both
        // listeners.
        val sdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings()
        sdkSettings.setLanguage(Locale.getDefault().language);
        return VideoAdsLoader.Builder(context).run {
            setImaSdkSettings(sdkSettings)
            setAdEventListener(adEventListener)
            setAdErrorListener(adErrorListener)
            build()
        }
    }

    private fun getDurationBucket(duration: Int): String {
        // Values outside 0..1199, including negatives, fall into lf.
        return when (duration) {
            in 0..60 -> "xs"
            in 61..180 -> "s"
            in 181..420 -> "m"
            in 421..720 -> "l"
            in 721..1199 -> "xl"
            else -> "lf"
        }
    }
}
