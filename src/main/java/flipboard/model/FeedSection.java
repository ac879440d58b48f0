package flipboard.model;

import json.SerializableBase;

/**
 * The section an item of type "section" stands for.
 */
public class FeedSection extends SerializableBase {
    public String remoteid;
    public String feedType;
    public String service;
    public String title;
    public String description;
    public String socialId;
    public Author author;
    public Image tileImage;
    public Integer followers;
    /** In a list of places: 1 for the one nearest to the user. */
    public int proximityRank;
}
