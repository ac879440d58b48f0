package flipboard.service;

import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.UserService;

/** A service account of the user (flipboard, twitter...). */
public class Account {
    private final UserService userService;

    public Account(UserService userService) {
        this.userService = userService;
    }

    public UserService getUserService() {
        return userService;
    }

    public String getService() {
        return userService.service != null ? userService.service : "flipboard";
    }

    public String getName() {
        return userService.name != null ? userService.name : "";
    }

    public String getImageUrl() {
        return userService.profileImageUrl;
    }

    public String getAvatarUrl() {
        return userService.profileImageUrl != null ? userService.profileImageUrl : "";
    }

    public Image getImage() {
        return userService.profileImageUrl != null ? new Image(userService.profileImageUrl) : null;
    }

    public String getEmail() {
        return userService.email;
    }

    public String getScreenName() {
        return userService.screenname;
    }

    public String getUsername() {
        return userService.screenname;
    }

    public void setUsername(String username) {
        userService.screenname = username;
    }

    public void setName(String name) {
        userService.name = name;
    }

    public void setAvatarUrl(String avatarUrl) {
        userService.profileImageUrl = avatarUrl;
    }

    /** The link to the user's profile section, which holds the bio as its description. */
    public FeedSectionLink getUserSectionLink() {
        if (userService.profileSection == null) {
            userService.profileSection = new FeedSectionLink();
        }
        return userService.profileSection;
    }

    /** The cookies the server gave for this account's web pages. */
    public java.util.List<flipboard.model.Cookie> getCookies() {
        return userService.cookies;
    }

    /** The account's id at its service (a partner's eid), which the service's magazine pages are given. */
    public String getEid() {
        return userService.eid;
    }
}
