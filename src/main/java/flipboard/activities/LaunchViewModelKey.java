package flipboard.activities;

import hh.b_2;

import uk.a_2;

public final class LaunchViewModelKey implements a_2 {
    public static String getLaunchViewModelKey() {
        return b_2.d(LaunchViewModelName.getLaunchViewModelName());
    }
}
