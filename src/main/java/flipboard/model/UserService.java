package flipboard.model;

import json.SerializableBase;

/**
 * A service account of the user, as the server sends it with the user's info.
 */
public class UserService extends SerializableBase {
    public String service;
    public String serviceID;
    public String name;
    public String screenname;
    public String email;
    public boolean confirmedEmail;
    public String profileImageUrl;
    public FeedSectionLink profileSection;
    public java.util.List<Cookie> cookies;
    public String eid;
    public String subscriptionStatus;
    public String serviceHtml;

    public String getEmail() {
        return email;
    }
}
