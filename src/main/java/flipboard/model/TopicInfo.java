/*
 * Model of a followable topic or section, built from several section types or from raw ids. Its
 * feedType and remoteid drive classification: the search remote id overrides feedType, so such
 * entries are neither topics nor magazines. Equality and hashing use the same nine fields, and
 * leave out the display extras and the transient selection flags.
 */
package flipboard.model;

import java.util.List;
import java.util.Objects;

import json.SerializableBase;

public class TopicInfo extends SerializableBase {
    public static final String CUSTOMIZATION_TYPE_NONE = "none";

    public String service;
    public String title;
    public String remoteid;
    public String feedType;
    /**
     * -1 marks an unknown follower count, and this value also takes part in equals and hashCode.
     */
    public long followers = -1;
    public String followersFormatted = "";
    public boolean preselect;
    public List<TopicInfo> children;
    public List<TopicInfo> subsections;
    public String customizationType;
    public String author;
    public Image tileImage;
    public String socialId;

    /**
     * Transient and not part of equals or hashCode, so toggling selection does not change
     * equality.
     */
    public transient boolean isSelected;
    public transient boolean isFromBranch = false;

    public TopicInfo(FeedSectionLink feedSectionLink) {
        this.service = feedSectionLink.service;
        this.title = feedSectionLink.title;
        this.remoteid = feedSectionLink.remoteid;
        this.feedType = feedSectionLink.feedType;
    }

    public TopicInfo(FeedSection feedSection) {
        this.service = feedSection.service;
        this.title = feedSection.title;
        this.remoteid = feedSection.remoteid;
        this.feedType = feedSection.feedType;
        // Requires feedSection.author to be non-null, since its display name is read directly.
        this.author = feedSection.author.authorDisplayName;
        this.tileImage = feedSection.tileImage;
        this.socialId = feedSection.socialId;
    }

    public TopicInfo(TocSection tocSection) {
        this.service = tocSection.getService();
        this.title = tocSection.getTitle();
        this.remoteid = tocSection.getRemoteid();
        this.feedType = tocSection.getFeedType();
        this.tileImage = tocSection.getImage();
    }

    /**
     * Leaves feedType null, so instances made this way report neither isTopic nor isMagazine.
     */
    public TopicInfo(String remoteid, String title, boolean isFromBranch) {
        this.remoteid = remoteid;
        this.title = title;
        this.feedType = null;
        this.service = null;
        this.isFromBranch = isFromBranch;
    }

    public TopicInfo(String remoteid, String title, String service, String feedType) {
        this.remoteid = remoteid;
        this.title = title;
        this.feedType = feedType;
        this.service = service;
    }

    public TopicInfo() {

    }

    public boolean isTopic() {
        // Example: feedType "topic" with remoteid "flipboard/search" gives false, because the
        // quasi-topic check wins.
        return "topic".equals(feedType) && !isQuasiTopic();
    }

    public boolean isMagazine() {
        return "magazine".equals(feedType) && !isQuasiTopic();
    }

    public boolean isQuasiTopic() {
        return "flipboard/search".equals(remoteid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // TopicInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TopicInfo topicInfo = (TopicInfo) o;
        // Children and subsections are compared as lists, so equality recurses into nested
        // TopicInfo entries in order.
        return followers == topicInfo.followers &&
                preselect == topicInfo.preselect &&
                Objects.equals(service, topicInfo.service) &&
                Objects.equals(title, topicInfo.title) &&
                Objects.equals(remoteid, topicInfo.remoteid) &&
                Objects.equals(feedType, topicInfo.feedType) &&
                Objects.equals(children, topicInfo.children) &&
                Objects.equals(subsections, topicInfo.subsections) &&
                Objects.equals(customizationType, topicInfo.customizationType);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects keep equal hash codes.
        return Objects.hash(service, title, remoteid, feedType, followers, children, subsections, preselect, customizationType);
    }
}
