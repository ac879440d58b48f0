package flipboard.activities;

import com.flipboard.branch.BranchRepository;

import uk.a_2;

public final class AccountLoginViewModelFactory implements a_2 {
    public static AccountLoginActivity.AccountLoginViewModel createAccountLoginViewModel(
            BranchRepository branchRepository) {
        return new AccountLoginActivity.AccountLoginViewModel(branchRepository);
    }
}
