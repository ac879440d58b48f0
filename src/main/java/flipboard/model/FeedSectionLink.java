package flipboard.model;

import java.util.List;

import json.SerializableBase;

/**
 * A link from an item to a section (its author, magazine, topic...); {@code type} tells which.
 */
public class FeedSectionLink extends SerializableBase {
    public String type;
    public String linkType;
    public String referringText;
    public List<Integer> referringTextLoc;
    public String remoteid;
    public String feedType;
    public String service;
    public String title;
    public String description;
    public String username;
    public String verifiedType;
    public String userID;
    public String sourceURL;
    public String imageURL;
    public Image image;
    public String topicTag;
    public String authorDisplayName;
    public String authorUsername;
    public Image authorImage;
    public boolean isFollowingAuthor;
    public boolean canAddToFlipboard = true;
    public boolean _private;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isType(String type) {
        return type.equals(this.type);
    }

    /**
     * The url of the section's image: the image url, else the image.
     */
    public String getImage() {
        if (imageURL != null) {
            return imageURL;
        }
        return image != null ? image.getImage() : null;
    }
}
