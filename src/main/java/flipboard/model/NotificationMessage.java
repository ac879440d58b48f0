/*
 * Model of a push notification message that turns its group data into display text.
 * getContentTitle falls back to a default string resource when the title is empty. getContentText
 * builds a localized sentence from the actor's name for followed and shared groups, and otherwise
 * returns the raw alert. The nested Group, Actor and Magazine types carry the group type and its
 * participants, and Actor checks mute state against the current user held by FlipboardManager.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import flipboard.service.FlipboardManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

import app.resources.StringRes;

import json.SerializableBase;

public class NotificationMessage extends SerializableBase {

    public String serviceMsgId;
    public String alert;
    public String largeImage;
    public String smallImage;
    public String actionURL;
    public long expireAt;
    /**
     * Initialized here, so group is non-null unless it is overwritten, and isOfKnownType can read
     * group.type without a null check; a missing type stays null.
     */
    public Group group = new Group();
    public String usage_event_type;
    public long dateSent;

    public String flab_experiment_id;
    public String flab_cell_id;

    public String uid;
    public String ignoreUid;

    public String title;

    public static class Group extends SerializableBase {

        public static final String GROUP_TYPE_SHARED = "sharedWithYou";
        public static final String GROUP_TYPE_FOLLOWED = "followedYou";
        public static final String GROUP_TYPE_ADDED_POST = "addedPost";

        @Retention(RetentionPolicy.SOURCE)
        public @interface GroupType {
        }

        public String type;

        public static class Actor extends SerializableBase {
            public String name;
            public String image;
            public long uid;

            public boolean isMuted() {
                // The numeric uid is turned into a string because the user's mute lookup takes a
                // string id.
                return FlipboardManager.getInstance().getUser().isMuted(String.valueOf(uid));
            }
        }

        public static class Magazine extends SerializableBase {
            public String magazineText;
            public String magazineId;

        }

        public Actor actor;
        public Magazine magazine;
    }

    /**
     * Known-type messages must carry group.actor, since its name is read without a null check; for
     * example, a followed message from actor "Ann" yields FOLLOWED_YOU_TEXT formatted with "Ann".
     */
    public String getContentText(Context context) {
        String text = null;
        if (isOfKnownType()) {
            switch (group.type) {
                case Group.GROUP_TYPE_FOLLOWED:
                    text = context.getString(StringRes.FOLLOWED_YOU_TEXT, group.actor.name);
                    break;
                case Group.GROUP_TYPE_SHARED:
                    text = context.getString(StringRes.SHARED_WITH_YOU_TEXT, group.actor.name);
                    break;
                case Group.GROUP_TYPE_ADDED_POST:
                    Group.Magazine magazine = group.magazine;
                    if (magazine == null) {
                        text = alert;
                    } else {
                        text = context.getString(StringRes.ADDED_POST_TEXT, group.actor.name, magazine.magazineText);
                    }
                    break;
            }
        } else {
            // Unknown or missing types show the alert as it is, which may be null.
            text = alert;
        }
        return text;
    }

    public String getContentTitle(Context context) {
        // Both null and "" count as empty and select the default title.
        if (TextUtils.isEmpty(title)) {
            return context.getString(StringRes.DEFAULT_NOTIFICATION_TITLE);
        } else {
            return title;
        }
    }

    public boolean isOfKnownType() {
        // Only the followed and shared types count; a null type is simply not found in the list,
        // so the method returns false rather than throwing.
        return Arrays.asList(Group.GROUP_TYPE_FOLLOWED, Group.GROUP_TYPE_SHARED).contains(group.type);
    }
}
