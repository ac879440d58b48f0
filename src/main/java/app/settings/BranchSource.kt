package app.settings

import com.flipboard.branch.BranchRepository

/**
 * Entry point to the app's Branch repository, for views that are not injected.
 */
interface BranchSource {
    val branchInstance: BranchRepository
}
