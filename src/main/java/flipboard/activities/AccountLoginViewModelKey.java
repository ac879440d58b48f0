/*
 * Supplies the AccountLoginViewModel class name as a Dagger-provided String, passed through
 * checkNotNullFromProvides, which throws if it is null.
 */
package flipboard.activities;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

public final class AccountLoginViewModelKey implements Factory<String> {
    @Override
    public String get() {
        return getAccountLoginViewModelKey();
    }

    public static String getAccountLoginViewModelKey() {
        return Preconditions.checkNotNullFromProvides(AccountLoginViewModelName.getAccountLoginViewModelName());
    }
}
