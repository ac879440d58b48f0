package flipboard.model;

import json.SerializableBase;

/**
 * A section found by a search.
 */
public class SearchResultItem extends SerializableBase {
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_PROFILE = "profile";

    public Object remoteid;
    public String feedType;
    public String service;
    public String title;
    public String description;
    public String imageURL;
    public String magazineAuthor;
    public String category;
    public String categoryList;
    public String categoryTitle;
    public String verifiedType;
    public String metricsDisplay;
    public boolean isFavicon;
}
