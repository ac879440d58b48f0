package com.flipboard.branch

import android.app.Activity
import androidx.lifecycle.i0_2
import com.flipboard.branch.BranchProperties

class BranchViewModel(
    private val branchRepository: BranchRepository,
    private val branchHelper: BranchHelper,
    private val openAppFunction: (String?) -> Unit,
    private val updateDeepLinkProperties: (String, String) -> Unit
): i0_2() {

    fun setupBranch(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        branchRepository.startSession(activity) { linkProperties ->
            handleDeepLinkResult(linkProperties)
            branchSetupCompleteListener(linkProperties)
        }
    }

    private fun handleDeepLinkResult(linkProperties: BranchProperties?) {
        if (linkProperties == null) {
            openAppFunction(null)
        } else {
            branchHelper.setBranchProperties(linkProperties)
            openAppFunction(branchHelper.getDeepLink())
            updateDeepLinkProperties(linkProperties.remoteId, linkProperties.linkType)
        }
    }
}
