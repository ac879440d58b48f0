/*
 * Connects the Branch session to app navigation. The repository's result is handled here first,
 * then passed unchanged to the caller's listener.
 */
package com.flipboard.branch

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchProperties

class BranchViewModel(
    private val branchRepository: BranchRepository,
    private val branchHelper: BranchHelper,
    private val openAppFunction: (String?) -> Unit,
    private val updateDeepLinkProperties: (String, String) -> Unit
): ViewModel() {

    fun setupBranch(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        branchRepository.startSession(activity) { linkProperties ->
            handleDeepLinkResult(linkProperties)
            branchSetupCompleteListener(linkProperties)
        }
    }

    /**
     * With no properties, the app opens without a deep link. Otherwise the helper receives the
     * properties before its deepLink is read, and afterwards the remote id and link type (the
     * ~feature value) are reported.
     */
    private fun handleDeepLinkResult(linkProperties: BranchProperties?) {
        if (linkProperties == null) {
            openAppFunction(null)
        } else {
            branchHelper.setBranchProperties(linkProperties)
            openAppFunction(branchHelper.deepLink)
            updateDeepLinkProperties(linkProperties.remoteId, linkProperties.linkType)
        }
    }
}
