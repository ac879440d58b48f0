/*
 * Reports whether the injected Branch repository is initialized, checking again on every read.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchRepository

class FirstLaunchCoverViewModel(
    private val branchRepository: BranchRepository,
) : ViewModel() {
    val isBranchEnabled: Boolean
        get() = branchRepository.isInitialized
}
