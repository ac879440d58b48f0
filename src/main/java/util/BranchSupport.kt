package util

import com.flipboard.branch.BranchProperties

/** What the app gets from Branch when it starts. */
object BranchSupport {
    /** The properties of the link the app was opened from, or none when it was opened without one. */
    class BranchResult(val properties: BranchProperties?)
}
