/*
 * Declares the injection hook for a FirstLaunchCoverActivity's members.
 */
package flipboard.activities;

public interface FirstLaunchCoverInjector {
    void inject(FirstLaunchCoverActivity firstLaunchCoverActivity);
}
