/*
 * Extension properties that turn ads and feed items into short style strings for usage reporting.
 * Both use ordered checks in which the first matching case wins. Ad styles for mediated formats
 * get a suffix naming the mediation adapter.
 */
package app.usage

import app.ui.VideoServiceLookup
import flipboard.gui.section.item.DiscoveryModuleStyle
import flipboard.model.Ad
import flipboard.model.FeedItem

internal val Ad.displayStyle: String
    get() {
        // Order matters: a sponsored storyboard that is also full page reports
        // "promoted_storyboard", and a no-ad check comes before every format check.
        return if (item?.isSponsoredStoryboard == true) {
            "promoted_storyboard"
        } else if (isNoAd) {
            "no_ad"
        } else if (isFullPage || item?.isMraidFullBleed == true || item?.isCinemaLoop() == true) {
            "fullscreen"
        } else if (isVast) {
            "vast"
        } else if (isDfpVideoAd()) {
            "native_video$mediationSuffix"
        } else if (isFacebookAd) {
            "native_facebook"
        } else if (is300x250Mraid) {
            "300x250$mediationSuffix"
        } else if (is300x600Mraid) {
            "300x600$mediationSuffix"
        } else if (item?.isNativeAd == true || item?.isNativeAdx == true) {
            "native_display$mediationSuffix"
        } else if (item?.isGroup == true) {
            "promoted_collection"
        } else {
            "unknown$mediationSuffix"
        }
    }

private val Ad.mediationSuffix: String
    get() {
        // The lookup uses mediationAdapterClassName as the key. If the map gives a name N, the
        // suffix is "_N", so "300x250" becomes "300x250_N"; an unmapped class gives no suffix.
        val adapterName = Ad.MEDIATION_ADAPTER_CLASS_NAMES[mediationAdapterClassName]
        return if (adapterName != null) "_$adapterName" else ""
    }

val FeedItem.detailViewDisplayStyle: String
    get() {
        return when {
            // A section reports its feedType, or "section" when the section or its feedType is
            // null.
            isSection -> section?.feedType ?: "section"
            isFlipmagItem -> "magazine"
            isImage -> "image"
            // A video's style is "video_" plus the usageName of the service resolved from its URL,
            // mime type, service and H.264 URL.
            isVideo -> "video_${VideoServiceLookup.resolve(videoUrl, mimeType, service, h264URL).usageName}"
            isAMP -> "amp_webview"
            // This when has no else branch, so adding a DiscoveryModuleStyle value makes it fail
            // to compile until that style gets a string.
            isDiscoMod -> when (discoModStyle) {
                DiscoveryModuleStyle.CAROUSEL -> "carousel"
                DiscoveryModuleStyle.GRID -> "grid"
            }
            else -> "embedded_webview"
        }
    }
