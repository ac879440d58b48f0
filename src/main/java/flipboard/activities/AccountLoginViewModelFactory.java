/*
 * Builds AccountLoginActivity.AccountLoginViewModel instances for Dagger. get() asks the provider
 * for a BranchRepository on each call and hands it to the static createAccountLoginViewModel,
 * which other code can also call directly with a repository it already holds.
 */
package flipboard.activities;

import com.flipboard.branch.BranchRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountLoginViewModelFactory implements Factory<AccountLoginActivity.AccountLoginViewModel> {
    private final Provider<BranchRepository> branchRepositoryProvider;

    public AccountLoginViewModelFactory(Provider<BranchRepository> branchRepositoryProvider) {
        this.branchRepositoryProvider = branchRepositoryProvider;
    }

    @Override
    public AccountLoginActivity.AccountLoginViewModel get() {
        return createAccountLoginViewModel(branchRepositoryProvider.get());
    }

    public static AccountLoginActivity.AccountLoginViewModel createAccountLoginViewModel(
            BranchRepository branchRepository) {
        return new AccountLoginActivity.AccountLoginViewModel(branchRepository);
    }
}
