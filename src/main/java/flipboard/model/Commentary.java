package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import json.SerializableBase;

/**
 * One entry of an item's activity: a comment, like or share, or a facepile summing up several of them.
 */
public class Commentary extends SerializableBase {
    public static final String TYPE_FACEPILE = "facepile";

    public String id;
    public String type;
    public String service;
    public String text;
    public String userid;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public List<FeedSectionLink> sectionLinks = new ArrayList<>();
    public Image authorImage;
    public long dateCreated;
    /** The comment this one replies to, if it is a reply. */
    public String parentCommentId;

    public boolean isFacepile() {
        return TYPE_FACEPILE.equals(type);
    }
}
