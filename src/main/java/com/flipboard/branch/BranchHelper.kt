/*
 * Holds Branch link properties handed in through the setter and exposes a deep-link string.
 */
package com.flipboard.branch

import com.flipboard.branch.BranchProperties

interface BranchHelper {
    fun setBranchProperties(branchProperties: BranchProperties)
    val deepLink: String
}
