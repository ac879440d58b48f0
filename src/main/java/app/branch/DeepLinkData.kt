package app.branch

import com.flipboard.branch.BranchProperties

/** The data put in a Branch invite link; the same fields the link hands back as [BranchProperties]. */
typealias DeepLinkData = BranchProperties
