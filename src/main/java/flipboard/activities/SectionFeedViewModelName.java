/*
 * Holds the SectionFeedViewModel class name that SectionFeedViewModelKey returns.
 */
package flipboard.activities;

public final class SectionFeedViewModelName {
    public static String getSectionFeedViewModelName() {
        return "flipboard.activities.SectionFeedViewModel";
    }
}
