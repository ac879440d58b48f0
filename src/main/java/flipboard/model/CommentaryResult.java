package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import json.SerializableBase;

/**
 * The activity (comments, likes, shares) of the items asked for.
 */
public class CommentaryResult extends SerializableBase {
    public List<Item> items;

    /** The profile metrics of the first item asked for (a user's posts), or null. */
    public List<Metric> getProfileMetrics() {
        return items == null || items.isEmpty() ? null : items.get(0).profileMetrics;
    }

    /**
     * The activity of one item. The page keys fetch the next pages of comments, shares and likes.
     */
    public static class Item extends SerializableBase {
        public String id;
        public long ttl;
        public int commentCount;
        public int likeCount;
        public int shareCount;
        public List<Commentary> commentary;
        public List<Metric> profileMetrics;
        public String commentsPageKey;
        public String sharesPageKey;
        public String likesPageKey;

        public static Item make() {
            Item item = new Item();
            item.commentary = new ArrayList<>();
            item.profileMetrics = new ArrayList<>();
            return item;
        }

        public boolean anyActivity() {
            return commentCount > 0 || likeCount > 0 || shareCount > 0;
        }

        /**
         * Whether the activity counts or entries of the other item differ from these.
         */
        public boolean hasChanged(Item other) {
            if (commentCount != other.commentCount || likeCount != other.likeCount || shareCount != other.shareCount) {
                return true;
            }
            int size = commentary == null ? 0 : commentary.size();
            int otherSize = other.commentary == null ? 0 : other.commentary.size();
            return size != otherSize;
        }

        /**
         * A copy with the counts and entries of the given activity and the page keys of this item.
         */
        public Item withActivity(Item activity) {
            Item item = make();
            item.id = id;
            item.ttl = activity.ttl;
            item.commentCount = activity.commentCount;
            item.likeCount = activity.likeCount;
            item.shareCount = activity.shareCount;
            if (activity.commentary != null) {
                item.commentary.addAll(activity.commentary);
            }
            if (activity.profileMetrics != null) {
                item.profileMetrics.addAll(activity.profileMetrics);
            }
            item.commentsPageKey = commentsPageKey;
            item.sharesPageKey = sharesPageKey;
            item.likesPageKey = likesPageKey;
            return item;
        }
    }
}
