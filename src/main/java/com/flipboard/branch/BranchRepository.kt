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
import nj.a_2
import oj.b_2
import oj.e_2
import qj.d_2
import serialization.jsonFormat

class BranchRepository(
    context: Context,
    isReportBugEnabled: Boolean,
    private val logToFirebase: (String) -> Unit,
    private val inviteUrlHandler: (String, BranchProperties) -> Intent,
) {

    init {
        if (isReportBugEnabled) b_2.B()
        b_2.N(context);
    }

    fun startSession(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        val data = activity.intent.data

        b_2.C0(activity).c { linkProperties, error ->
            try {
                val properties = linkProperties?.let {
                    jsonFormat.decodeFromString<BranchProperties>(it.toString())
                }
                branchSetupCompleteListener(properties)
                if (linkProperties != null) {
                    initialized = true
                }
                if (error != null) {
                    logToFirebase(error.a())
                }
            } catch (e: Exception) {
                logToFirebase(e.stackTraceToString())
                branchSetupCompleteListener(null)
            }
        }.d(data).a()
    }
    
    fun getStoredBranchProperties(context: Context): BranchProperties? {
        val linkProperties = b_2.N(context).V()
        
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

    suspend fun getBranchDeepLink(context: Context, branchProperties: BranchProperties): Flow<Intent> {
        return callbackFlow<String?> {
            val id = d_2()
                .addBranchProperties(branchProperties)
            
            a_2().a(context, id) {url, error ->
                onLinkGenerated(url, error)
            }
            
            // The link callback closes the channel; keep the flow open until then.
            awaitClose { }
        }.map { url ->
            inviteUrlHandler(url!!, branchProperties)
        }
    }

    private fun ProducerScope<String?>.onLinkGenerated(url: String?, error: e_2?) {
        if (url == null) {
            cancel("There was an error creating a branch deeplink: ${error?.a()}")
        }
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
