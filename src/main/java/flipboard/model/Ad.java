package flipboard.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.service.AdTracker;
import json.SerializableBase;

/**
 * An ad sent by Flint: the item to show and what to track about it.
 */
public class Ad extends SerializableBase {
    public static final String TYPE_NO_AD = "no-ad";
    public static final String TYPE_FULL_PAGE = "full-page";

    /** Short names of the ad networks that Google Ad Manager mediates, by the class name of their adapter. */
    public static final Map<String, String> MEDIATION_ADAPTER_CLASS_NAMES = new HashMap<>();

    static {
        MEDIATION_ADAPTER_CLASS_NAMES.put("com.google.ads.mediation.facebook.FacebookAdapter", "facebook");
        MEDIATION_ADAPTER_CLASS_NAMES.put("com.google.ads.mediation.facebook.FacebookMediationAdapter", "facebook");
    }

    public String ad_id;
    public String flint_ad_id;
    public String orderId;
    public String ad_type;
    public String sub_type;
    public FeedItem item;
    public int position;
    public int min_items_before_shown;
    public int min_pages_before_shown;
    public String flint_bidder;
    public boolean opensdk_preembedded;
    public String impressionValue;
    public String clickValue;
    public List<String> impression_tracking_urls;
    public String click_value;
    public List<String> click_tracking_urls;
    public List<Map<String, Object>> vendor_verification_scripts;
    // The price of the Flint ad, passed on to Google Ad Manager as a floor
    public String flcpm;
    public AdMetricValues metric_values;
    public String brandsafety;
    public Long queryId;
    public VastAd vast;

    public transient String lineItemId;
    public transient String impressionReason;
    public transient String franchiseId;
    public transient String franchiseType;
    public transient String mediationAdapterClassName;
    public transient String sectionId;
    public transient int placementIndex;
    public transient long loadingTime;
    public transient boolean impressionLogged;
    public transient AdTracker.AdItemData dfp_companion_ad;
    public List<CompanionAds> companion_ads;
    public List<Asset> assets;

    /** An image of the ad, [width] x [height] px. */
    public static class Asset {
        public String url;
        public int width;
        public int height;
    }

    /** The asset nearest in size to a [width] x [height] page, or none. */
    public Asset getBestAssetToDisplay(int width, int height, boolean fullBleed) {
        Asset best = null;
        if (assets != null) {
            for (Asset asset : assets) {
                if (best == null || Math.abs(asset.width - width) + Math.abs(asset.height - height) < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                    best = asset;
                }
            }
        }
        return best;
    }

    public int getPosition() {
        return position;
    }

    public String getImpressionValue() {
        return impressionValue;
    }

    public boolean isValid() {
        return item != null || vast != null;
    }

    public boolean isVast() {
        return vast != null || (item != null && item.isVast());
    }

    public boolean isNoAd() {
        return TYPE_NO_AD.equals(ad_type);
    }

    public boolean isFullPage() {
        return TYPE_FULL_PAGE.equals(ad_type);
    }

    /** A Google Ad Manager native ad that plays a video. */
    public boolean isDfpVideoAd() {
        return item != null && item.getDfpMediaContent() != null && item.getDfpMediaContent().hasVideoContent();
    }

    /** An ad that Google Ad Manager served through the Facebook network. */
    public boolean isFacebookAd() {
        return "facebook".equals(MEDIATION_ADAPTER_CLASS_NAMES.get(mediationAdapterClassName));
    }

    public boolean isThirdPartyNetworkAd() {
        return "network".equals(ad_type);
    }

    public boolean isDfpPersistentVideo() {
        return "dfp_persistent_video".equals(sub_type);
    }

    public boolean is300x250Mraid() {
        return isMraidOfSize(300, 250);
    }

    public boolean is300x600Mraid() {
        return isMraidOfSize(300, 600);
    }

    private boolean isMraidOfSize(int width, int height) {
        if (item == null || !item.isMraidAd() || item.size == null) {
            return false;
        }
        return item.size.width == width && item.size.height == height;
    }

    /**
     * The VAST video of a video ad, with its impression urls.
     */
    public static class VastAd extends SerializableBase {
        public List<String> impression;
        public List<Creative> creatives;
    }

    /**
     * A creative of a VAST ad: its linear (video) part.
     */
    public static class Creative extends SerializableBase {
        public Linear linear;
    }

    /**
     * The video of a VAST creative: its media files, tracking events and clicks.
     */
    public static class Linear extends SerializableBase {
        public List<MediaFile> mediaFiles;
        /** The tracking urls by event (start, firstQuartile, midpoint, thirdQuartile, complete, pause, fullscreen). */
        public Map<String, List<String>> trackingEvents;
        public String clickThrough;
        public List<String> clickTracking;
    }

    /**
     * The video of a promoted video ad item: its metric values and whether it is shot upright.
     */
    public static class VideoInfo extends SerializableBase {
        public String url;
        public boolean vertical;
        public AdMetricValues metric_values;
    }
}
