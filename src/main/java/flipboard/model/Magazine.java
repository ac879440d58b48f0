/*
 * Model of a magazine that is filled from serialized fields, built from a feed section link, or
 * created locally as a dummy entry. The dummy constructor sets a title, visibility, drawable id
 * and link, and flags the entry as dummy. The link-based constructor copies title, description,
 * remote id and image. Visibility is read only from magazineVisibility.
 */
package flipboard.model;

import flipboard.service.MagazineVisibility;

import java.util.Map;

import json.SerializableBase;

public class Magazine extends SerializableBase {
    public static final int MAX_TITLE_CHARS = 140;

    public String service;
    public String feedType;
    public String remoteid;
    public String title;
    public String imageURL;
    public Map link;
    public String description;
    public Image image;
    public Author author;
    public String magazineCategory;
    public String magazineTarget;

    public boolean isDummyMagazine;
    public MagazineVisibility magazineVisibility;
    public int defaultMagazineDrawableId;
    public boolean magazineContributorsCanInviteOthers;
    public boolean magazineIsDefault;

    public Magazine(String title, MagazineVisibility magazineVisibility, int id, Map link) {
        super();
        this.title = title;
        this.magazineVisibility = magazineVisibility;
        this.defaultMagazineDrawableId = id;
        this.link = link;
        // Only this constructor marks the magazine as a dummy; the other two leave the flag false.
        this.isDummyMagazine = true;
    }

    public Magazine(FeedSectionLink feedSectionLink) {
        super();
        this.title = feedSectionLink.title;
        this.description = feedSectionLink.description;
        this.remoteid = feedSectionLink.remoteid;
        this.image = feedSectionLink.image;
    }

    public Magazine() {
    }

    public boolean isMagazineVisible() {
        // Any visibility other than publicMagazine, including null, reports the magazine as not
        // visible.
        return magazineVisibility == MagazineVisibility.publicMagazine;
    }
}
