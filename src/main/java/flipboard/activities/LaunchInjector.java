/*
 * Declares the injection hook LaunchInjectableActivity calls for a LaunchActivity.
 */
package flipboard.activities;

public interface LaunchInjector {
    void inject(LaunchActivity launchActivity);
}
