/*
 * Builds the Branch repository from its dependencies and adapts a logger that takes a Throwable
 * and a message into the string-only logger the repository expects.
 */
package com.flipboard.branch

import android.content.Context
import android.content.Intent
import com.flipboard.branch.BranchProperties

object BranchFactory {
    
    fun createRepository(
        context: Context,
        isReportBugEnabled: Boolean,
        logBranchErrorToFirebase: (String) -> Unit,
        inviteUrlHandler: (String, BranchProperties) -> Intent
    ): BranchRepository {
        return BranchRepository(
            context,
            isReportBugEnabled,
            logBranchErrorToFirebase,
            inviteUrlHandler
        )
    }
    
    /**
     * Each call of the returned function makes a fresh RuntimeException with a fixed message and
     * passes the given string alongside it.
     */
    fun createErrorLogger(logToFirebaseFunction: (Throwable, String) -> Unit): (String) -> Unit {
        return { path ->
            logToFirebaseFunction(
                RuntimeException("There was a problem with a Branch URL"),
                path
            )
        }
    }
}
