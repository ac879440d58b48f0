/*
 * Holds the LaunchViewModel class name that LaunchViewModelKey returns.
 */
package flipboard.activities;

public final class LaunchViewModelName {
    public static String getLaunchViewModelName() {
        return "flipboard.activities.LaunchViewModel";
    }
}
