/*
 * Supplies the LaunchViewModel class name as a Dagger-provided String; checkNotNullFromProvides
 * rejects a null name with an exception.
 */
package flipboard.activities;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LaunchViewModelKey implements Factory<String> {
    public static String getLaunchViewModelKey() {
        return Preconditions.checkNotNullFromProvides(LaunchViewModelName.getLaunchViewModelName());
    }

    @Override
    public String get() {
        return getLaunchViewModelKey();
    }
}
