/*
 * Holds a feed item as the server's JSON describes it, with one public field per key, so parsing
 * fills it field by field and runs no logic. Items nest: mainItem, refersTo, items and the other
 * FeedItem fields hold further items of the same shape, so one parsed item can hold a whole tree.
 * Ad keys sit beside the content keys in the same object. The getters and setters read and write
 * the fields directly, with no checks or defaults of their own.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

import json.SerializableBase;

/**
 * The fields of a feed item as the server sends them; {@link FeedItem} adds the app's logic on top.
 * Field names are the JSON keys.
 */
public class ItemFromServer extends SerializableBase {

    public String id;
    public String type;
    public String subtype;
    public String service;
    /**
     * This is an int read from the JSON key of that name. It is a field and does not override
     * Object.hashCode().
     */
    public int hashCode;
    public String groupType;
    public String contentService;
    public String contentQuality;
    public String sectionID;
    public String remoteid;
    public String pageKey;
    public String feedType;
    public String partnerID;
    public String sidebarType;

    public String title;
    public String subtitle;
    public String caption;
    public String text;
    public String excerptText;
    public String description;
    public String imageAttribution;
    public String postedBy;
    public String artist;
    public String itemPrice;

    public String sourceURL;
    public String sourceAMPURL;
    public String sourceDomain;
    public String sourceMagazineURL;
    public String endOfArticleHTML;
    public String videoSiteURL;
    public String h264URL;
    public String audioURL;
    public String mimeType;
    public List<String> urls;

    public String userid;
    public String authorUsername;
    public String authorDisplayName;
    public String verifiedType;
    public Image authorImage;
    public String flipboardSocialId;
    public String flipboardSocialActivityId;

    public Image image;
    public Image inlineImage;
    public Image albumArtImage;
    public Image posterImage;
    public Image coverImage;

    public long dateCreated;
    public int duration;
    /**
     * Width and height start at -1 rather than 0, so when the JSON omits them and the constructor
     * defaults survive parsing, -1 marks an unknown size while 0 stays a real value.
     */
    public int width = -1;
    public int height = -1;
    public int nsfw;
    public Integer followers;

    public boolean canFetchCommentary;
    public boolean canLike;
    public boolean canUnlike;
    public boolean canShare;
    /**
     * Unlike the other permission flags, which default to false, saving the image is allowed
     * unless the JSON sets this to false.
     */
    public boolean canSaveImage = true;
    public boolean canShareLink;
    public boolean canReply;
    public boolean canRead;
    public boolean canUnread;
    public boolean isRead;
    public boolean isRetweetText;
    public boolean hideTimelineDate;
    public boolean paywall;
    public boolean preselected;

    public FeedSection section;
    public List<FeedSectionLink> sectionLinks;
    public Note reason;
    public Note reasonSimple;
    public Article article;

    public String groupId;
    public String nextPageKey;
    public FeedSectionLink profileSectionLink;
    public List<SidebarGroup> groups;
    /**
     * These FeedItem fields make the class recursive: each nested item is parsed with the same
     * keys, so a deep JSON tree becomes an equally deep object tree.
     */
    public FeedItem mainItem;
    public FeedItem refersTo;
    public FeedItem original;
    public FeedItem originalFlip;
    public List<FeedItem> items;
    public List<FeedItem> inlineItems;
    public List<FeedItem> referredByItems;
    public List<FeedItem> crossPosts;
    public List<FeedItem> similarItems;

    public FeedItemCustomizer customizer;
    public FeedItemRenderHints groupRenderHints;
    public Map<String, Object> additionalUsage;

    // Ad fields
    public String VAST;
    public String clickValue;
    public List<String> clickTrackingUrls;
    public String impressionValue;
    public String callToActionText;
    /**
     * callToActionText and cta_text are separate JSON keys, and neither is filled from the other
     * here.
     */
    public String cta_text;
    public String textColor;
    public String backgroundColor;
    public Ad.VideoInfo videoInfo;
    public boolean brandSafetyAd;
    public AdHints adhints;
    public String dfp_unit_id;
    /**
     * dfp_ad_sizes lists several sizes, while size is the single size of this item;
     * Ad.isMraidOfSize compares size's width and height against 300x250 or 300x600.
     */
    public List<DfpAdSize> dfp_ad_sizes;
    public DfpAdSize size;
    public String script;
    public AdMetricValues metricValues;

    /**
     * Each getter returns the raw field, so any of them may be null; for example, getItems() and
     * getRefersTo() are null for an item that carries no nested content.
     */
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getSectionID() {
        return sectionID;
    }

    public String getContentService() {
        return contentService;
    }

    public String getPartnerID() {
        return partnerID;
    }

    public String getSourceMagazineURL() {
        return sourceMagazineURL;
    }

    public String getEndOfArticleHTML() {
        return endOfArticleHTML;
    }

    public Article getArticle() {
        return article;
    }

    public String getService() {
        return service;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getPageKey() {
        return pageKey;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    /**
     * Setters overwrite the field without a check, so passing null replaces the parsed value.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setExcerptText(String excerptText) {
        this.excerptText = excerptText;
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public String getClickValue() {
        return clickValue;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public AdMetricValues getMetricValues() {
        return metricValues;
    }

    /**
     * The reader view of an item's article.
     */
    public static class Article extends SerializableBase {
        /**
         * Both fields are separate keys inside the item's article object; the partnerID here is
         * not linked to the item's own partnerID field.
         */
        public String url;
        public String partnerID;
    }
}
