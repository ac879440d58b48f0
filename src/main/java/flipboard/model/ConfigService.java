package flipboard.model;

import json.SerializableBase;

/**
 * A service (Flipboard, Twitter...) the app can sign in to and act on items of, as configured by the server.
 */
public class ConfigService extends SerializableBase {
    public String id;
    public String name;
    public String authenticationEndPoint;
    public String authenticationUserNameKey;
    public String subsectionMethodName;
    public boolean supportsLike;
    public boolean supportsUnlike;
    public boolean canShare;
    /** The colour (hex, without #) of the service's tile in the table of contents, and its sign-in text there. */
    public String tocServiceTileColor;
    public String tocSignInText;
    public String primaryShareButtonTitleKey;
    public String secondaryShareButtonTitleKey;
    /** Whether a reply to an item of this service starts with the item's default share text. */
    public boolean defaultShareTextEnabled;
    /** The title of the alert that tells an item was shared to this service, if the server gives one. */
    public String pastTenseShareAlertTitle;

    public String getService() {
        return id;
    }

    /** The title of the action that shares one item to this service. */
    public String singularShareItemString() {
        return primaryShareButtonTitleKey != null ? primaryShareButtonTitleKey : secondaryShareButtonTitleKey;
    }

    public String pastTenseShareAlertTitle() {
        return pastTenseShareAlertTitle;
    }

    public String tocSignInText() {
        return tocSignInText;
    }
}
