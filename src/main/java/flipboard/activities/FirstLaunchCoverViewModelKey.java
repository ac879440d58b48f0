package flipboard.activities;

import hh.b_2;

import uk.a_2;

public final class FirstLaunchCoverViewModelKey implements a_2 {
    public static String getFirstLaunchCoverViewModelKey() {
        return b_2.d(FirstLaunchCoverViewModelName.getFirstLaunchCoverViewModelName());
    }
}
