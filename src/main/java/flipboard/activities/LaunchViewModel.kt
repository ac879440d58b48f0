/*
 * Starts a Branch session for the activity; when its callback fires, it applies the properties
 * that came back, or the stored ones if none did, and then calls the completion callback.
 */
package flipboard.activities

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchRepository

class LaunchViewModel(private val branchRepository: BranchRepository, private val branchHelper: BranchHelper) : ViewModel() {
    fun awaitBranchSetup(activity: Activity, onSetupComplete: () -> Unit) {
        branchRepository.startSession(activity) { propertiesFromBranch ->
            val properties = propertiesFromBranch ?: branchRepository.getStoredBranchProperties(activity)
            properties?.let(branchHelper::setBranchProperties)
            onSetupComplete()
        }
    }
}
