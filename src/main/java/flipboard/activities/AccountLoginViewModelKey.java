package flipboard.activities;

import hh.b_2;

import uk.a_2;

public final class AccountLoginViewModelKey implements a_2 {
    public static String getAccountLoginViewModelKey() {
        return b_2.d(AccountLoginViewModelName.getAccountLoginViewModelName());
    }
}
