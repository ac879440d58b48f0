/*
 * Supplies the SectionFeedViewModel class name as a Dagger-provided String;
 * checkNotNullFromProvides throws rather than return null.
 */
package flipboard.activities;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SectionFeedViewModelKey implements Factory<String> {
    public static String getSectionFeedViewModelKey() {
        return Preconditions.checkNotNullFromProvides(SectionFeedViewModelName.getSectionFeedViewModelName());
    }

    @Override
    public String get() {
        return getSectionFeedViewModelKey();
    }
}
