package com.flipboard.branch

import com.flipboard.branch.BranchProperties
import qj.d_2

fun d_2.addBranchProperties(
    branchProperties: BranchProperties
): d_2 = apply {
    a("\$fallback_url", "https://app.example/invite")
    a("remote_id", branchProperties.remoteId)
    a("section_title", branchProperties.sectionTitle)
    a("from_user_name", branchProperties.fromUserName)
    a("from_user_image", branchProperties.fromUserImage)
    a("from_user_id", branchProperties.fromUserId)
    a("from_user", branchProperties.fromUser)
}
