/*
 * Holds the nested AccountLoginViewModel's binary class name, read by AccountLoginViewModelKey.
 */
package flipboard.activities;

public final class AccountLoginViewModelName {
    public static String getAccountLoginViewModelName() {
        return "flipboard.activities.AccountLoginActivity$AccountLoginViewModel";
    }
}
