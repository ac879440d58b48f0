/*
 * Model of a sidebar group of feed items with render hints, metrics and a usage type.
 * getPageboxHints scans the render hints for the first one whose type is a pagebox type. samePage
 * uses those hints to decide whether two groups share a page. The item list is appended to and
 * cleared in place, and the magazine usage type is checked through isMagazineUsageType.
 */
package flipboard.model;

import util.MathUtils;

import java.util.ArrayList;
import java.util.List;

import json.SerializableBase;

public class SidebarGroup extends SerializableBase {
    public static final String USAGE_TYPE_DISCO_REC = "discovery_module";
    private static final String USAGE_TYPE_MAGAZINE = "magazines";
    public static final String USAGE_TYPE_RECOMMENDED_TOPICS = "recommended_topics";
    public static final String USAGE_TYPE_RECOMMENDED_MAGAZINES = "recommended_topic_magazines";
    public static final String USAGE_TYPE_RECOMMENDED_PROFILES = "recommended_profiles";

    public boolean showInline;
    public String title;
    public String description;
    public String groupId;
    public String usageType;
    public String impressionValue;
    /**
     * Starts as an empty list with capacity 10, so addItems and clearItems need no null check
     * unless the public field is replaced.
     */
    public List<FeedItem> items = new ArrayList<>(10);
    public List<RenderHints> renderHints;
    public List<Metric> metrics;

    public boolean isMagazineUsageType() {
        return USAGE_TYPE_MAGAZINE.equals(usageType);
    }

    public RenderHints getPageboxHints() {
        // This local shadows the renderHints field and stays null, so the method returns null when
        // no hint matches.
        RenderHints renderHints = null;
        List<SidebarGroup.RenderHints> hints = this.renderHints;
        if (hints != null) {
            for (SidebarGroup.RenderHints hint : hints) {
                // Hints with a null type are skipped, because switching on a null string throws.
                if (hint.type != null) {
                    switch (hint.type) {
                        case RenderHints.PAGEBOX_FIND_FRIENDS:
                        case RenderHints.PAGEBOX_CREATE_ACCOUNT:
                        case RenderHints.PAGEBOX_ADD_SERVICE:
                        case RenderHints.PAGEBOX_COMPLETE_PROFILE:
                        case RenderHints.PAGEBOX_EXPANDABLE:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES:
                        case RenderHints.PAGEBOX_CAROUSEL:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS:
                        case RenderHints.PAGEBOX_GRID:
                        case RenderHints.PAGEBOX_LIST:
                            // The first matching hint wins; later pagebox hints in the list are
                            // ignored.
                            return hint;
                    }
                }
            }
        }
        return renderHints;
    }

    public void addItems(List<FeedItem> itemsToAdd) {
        // Appends without removing duplicates; a null argument throws.
        items.addAll(itemsToAdd);
    }

    public void clearItems() {
        items.clear();
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public boolean hasItems() {
        // The null check is needed because the public field can be set to null.
        return (items != null && !items.isEmpty());
    }

    public void setImpressionValue(String value) {
        this.impressionValue = value;
    }

    public boolean samePage(SidebarGroup sg) {
        if (sg == null) {
            return false;
        }
        RenderHints pageboxHints = getPageboxHints();
        RenderHints pageboxHints2 = sg.getPageboxHints();
        // When both groups have pagebox hints, their pageIndex values decide, so indexes 2 and 2
        // give true; if only one group has hints the result is false; if neither does, null ==
        // null gives true.
        return (pageboxHints != null && pageboxHints2 != null) ? (getPageboxHints().pageIndex == sg.getPageboxHints().pageIndex) : (pageboxHints == pageboxHints2);
    }

    public static String getPageboxNavFrom(String action) {
        // For example, "tap" becomes "pagebox_tap".
        return "pagebox_" + action;
    }

    public static class RenderHints extends SerializableBase {
        public static final String TYPE_TABS = "tabs";
        public static final String PAGEBOX_FIND_FRIENDS = "pageboxFindFriends";
        public static final String PAGEBOX_CREATE_ACCOUNT = "pageboxCreateAccount";
        public static final String PAGEBOX_ADD_SERVICE = "pageboxAddService";
        public static final String PAGEBOX_COMPLETE_PROFILE = "pageboxCompleteProfile";
        public static final String PAGEBOX_EXPANDABLE = "pageboxExpandable";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES = "recommendedMagazines";
        public static final String PAGEBOX_CAROUSEL = "pageboxCarousel";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS = "recommendedMagmakers";
        public static final String PAGEBOX_GRID = "pageboxGrid";
        public static final String PAGEBOX_LIST = "pageboxList";

        public String type;

        public String dividerColor;

        public Image backgroundImage;
        public Image logoImage;

        public String textColor;
        public String titleColor;
        public String backgroundColor;

        public int pageIndex;
        public String style;
        public boolean showImages;

        /**
         * The four education-style pagebox types, built once as a static list.
         */
        public static final List<String> EDU_MODULES = MathUtils.listOf(new String[]{PAGEBOX_ADD_SERVICE, PAGEBOX_CREATE_ACCOUNT,
                PAGEBOX_FIND_FRIENDS, PAGEBOX_COMPLETE_PROFILE});
    }
}
