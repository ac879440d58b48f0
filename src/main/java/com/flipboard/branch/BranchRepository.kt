/*
 * Wraps the Branch SDK: it reads the parameters of the link that opened the app and creates short
 * share links. Both read paths decode those parameters from JSON into BranchProperties and set the
 * shared initialized flag on success. getBranchDeepLink turns a one-shot SDK callback into a flow
 * that yields an Intent. Errors go to logToFirebase as strings.
 */
package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.onSuccess
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import com.flipboard.branch.BranchProperties
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.util.LinkProperties
import app.branch.DeepLinkData
import serialization.jsonFormat

class BranchRepository(
    context: Context,
    isReportBugEnabled: Boolean,
    private val logToFirebase: (String) -> Unit,
    private val inviteUrlHandler: (String, BranchProperties) -> Intent,
) {

    /**
     * Branch logging is turned on only when bug reporting is enabled, before the SDK instance is
     * first obtained.
     */
    init {
        if (isReportBugEnabled) Branch.enableLogging()
        Branch.getAutoInstance(context);
    }

    /**
     * The activity's intent data goes into the session so Branch can read the link that opened it.
     * The listener gets the decoded properties, or null when there are no parameters or decoding
     * fails.
     */
    fun startSession(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        val data = activity.intent.data

        Branch.sessionBuilder(activity).withCallback { linkProperties, error ->
            try {
                val properties = linkProperties?.let {
                    jsonFormat.decodeFromString<BranchProperties>(it.toString())
                }
                branchSetupCompleteListener(properties)
                // Only a session that carried parameters sets the flag; a null result leaves it as
                // it was.
                if (linkProperties != null) {
                    initialized = true
                }
                // A Branch error is only logged; the listener has already run with whatever was
                // decoded.
                if (error != null) {
                    logToFirebase(error.message)
                }
            } catch (e: Exception) {
                logToFirebase(e.stackTraceToString())
                branchSetupCompleteListener(null)
            }
        }.withData(data).init()
    }
    
    /**
     * Reads the parameters Branch kept from the latest session without starting a new one. Returns
     * null when there are none or when they fail to decode.
     */
    fun getStoredBranchProperties(context: Context): BranchProperties? {
        val linkProperties = Branch.getAutoInstance(context).latestReferringParams
        
        return linkProperties?.let {
            try {
                val properties = jsonFormat.decodeFromString<BranchProperties>(it.toString())
                initialized = true
                properties
            } catch (e: Exception) {
                logToFirebase(e.stackTraceToString())
                null
            }
        }
    }
    
    val isInitialized: Boolean get() = initialized

    private var initialized = false

    /**
     * The control parameters from addBranchProperties go into the short-URL request, and the
     * generated URL becomes an Intent through inviteUrlHandler.
     */
    suspend fun getBranchDeepLink(context: Context, branchProperties: BranchProperties): Flow<Intent> {
        return callbackFlow<String?> {
            val id = LinkProperties()
                .addBranchProperties(branchProperties)
            
            BranchUniversalObject().generateShortUrl(context, id) {url, error ->
                onLinkGenerated(url, error)
            }
            
            // The link callback closes the channel; keep the flow open until then.
            awaitClose { }
        }.map { url ->
            inviteUrlHandler(url!!, branchProperties)
        }
    }

    suspend fun getDeepLinkFlow(context: Context, deepLinkData: DeepLinkData): Flow<Intent> = getBranchDeepLink(context, deepLinkData)

    /**
     * A null URL cancels the producer scope and carries the SDK error message.
     */
    private fun ProducerScope<String?>.onLinkGenerated(url: String?, error: BranchError?) {
        if (url == null) {
            cancel("There was an error creating a branch deeplink: ${error?.message}")
        }
        // This blocks the callback thread until the channel accepts or rejects the value. Either
        // outcome closes the channel, so awaitClose returns and the flow ends.
        trySendBlocking(url)
            .onFailure {
                logToFirebase(it?.stackTraceToString() ?: "Error emitting branch deeplink")
                close()
            }
            .onSuccess {
                close()
            }
    }
}
