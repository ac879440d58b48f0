/*
 * Dagger factory for TopicPickerViewModel. get asks its provider for a BranchRepository on every
 * call and passes it to the static create, so each call builds a new view model.
 */
package flipboard.activities;

import com.flipboard.branch.BranchRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TopicPickerViewModelFactory implements Factory<TopicPickerActivity.TopicPickerViewModel> {
  private final Provider<BranchRepository> branchRepositoryProvider;

  public TopicPickerViewModelFactory(Provider<BranchRepository> branchRepositoryProvider) {
    this.branchRepositoryProvider = branchRepositoryProvider;
  }

  @Override
  public TopicPickerActivity.TopicPickerViewModel get() {
    return create(branchRepositoryProvider.get());
  }

  public static TopicPickerActivity.TopicPickerViewModel create(BranchRepository branchRepository) {
    return new TopicPickerActivity.TopicPickerViewModel(branchRepository);
  }
}
