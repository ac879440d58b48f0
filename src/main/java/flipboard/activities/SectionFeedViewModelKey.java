package flipboard.activities;

import hh.b_2;

import uk.a_2;

public final class SectionFeedViewModelKey implements a_2 {
    public static String getSectionFeedViewModelKey() {
        return b_2.d(SectionFeedViewModelName.getSectionFeedViewModelName());
    }
}
