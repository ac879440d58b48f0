/*
 * Holds the FirstLaunchCoverViewModel class name that FirstLaunchCoverViewModelKey returns.
 */
package flipboard.activities;

public final class FirstLaunchCoverViewModelName {
    public static String getFirstLaunchCoverViewModelName() {
        return "flipboard.activities.FirstLaunchCoverViewModel";
    }
}
