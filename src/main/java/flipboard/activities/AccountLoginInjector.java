/*
 * Declares the single hook through which an AccountLoginActivity receives its injected members.
 */
package flipboard.activities;

public interface AccountLoginInjector {
    void inject(AccountLoginActivity accountLoginActivity);
}
