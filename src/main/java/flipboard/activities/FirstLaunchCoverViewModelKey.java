/*
 * Supplies the FirstLaunchCoverViewModel class name as a Dagger-provided String;
 * checkNotNullFromProvides throws instead of returning a null name.
 */
package flipboard.activities;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FirstLaunchCoverViewModelKey implements Factory<String> {
    public static String getFirstLaunchCoverViewModelKey() {
        return Preconditions.checkNotNullFromProvides(FirstLaunchCoverViewModelName.getFirstLaunchCoverViewModelName());
    }

    @Override
    public String get() {
        return getFirstLaunchCoverViewModelKey();
    }
}
