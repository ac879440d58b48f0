package flipboard.activities;

import com.flipboard.branch.BranchRepository;

import uk.a_2;

public final class TopicPickerViewModelFactory implements a_2 {
  public static TopicPickerActivity.TopicPickerViewModel create(BranchRepository branchRepository) {
    return new TopicPickerActivity.TopicPickerViewModel(branchRepository);
  }
}
