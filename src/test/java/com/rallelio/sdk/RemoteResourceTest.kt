/*
 * Runs GetRemoteResourceCommand against scripts published on a RallelioServer and checks what
 * reaches the receiver and what is written under filesDir. fetch builds the command from metadata
 * parsed out of the published URL, a bridge context that holds source_token, and new cache, API,
 * storage and file-manager objects. Its callback writes into the result and error fields, which
 * each test reads after run returns. The server starts in the field initializer and stops after
 * each test.
 */
package com.rallelio.sdk

import com.rallelio.sdk.internal.ButtonRepository
import com.rallelio.sdk.internal.api.ButtonApi
import com.rallelio.sdk.internal.bridge.SecureBridgeContext
import com.rallelio.sdk.internal.commands.GetRemoteResourceCommand
import com.rallelio.sdk.internal.core.FailableReceiver
import com.rallelio.sdk.internal.core.FileManager
import com.rallelio.sdk.internal.core.Storage
import com.rallelio.sdk.internal.functional.Pair
import com.rallelio.sdk.internal.models.RemoteResourceMetadata
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rallelioserver.RallelioServer
import java.io.File

/** The SDK's scripts come from its API (the replacement on loopback), checked against the hash in their URL. */
@RunWith(RobolectricTestRunner::class)
class RemoteResourceTest {
    private val server = RallelioServer().apply { start() }
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * first holds the file hash and second the script with its {{...}} tokens filled, as the first
     * test asserts.
     */
    private var result: Pair<String, String>? = null
    private var error: Throwable? = null

    private fun fetch(url: String) = GetRemoteResourceCommand(
        RemoteResourceMetadata.parseMetadata(url), SecureBridgeContext(mapOf("source_token" to "srctok-7")),
        ButtonRepository.InMemoryCache(), ButtonApi(), Storage(app), FileManager(app),
        object : FailableReceiver<Pair<String, String>> {
            override fun onResult(result: Pair<String, String>) { this@RemoteResourceTest.result = result }
            override fun onError(error: Throwable) { this@RemoteResourceTest.error = error }
        }).run()

    @After
    fun stop() = server.stop()

    @Test
    fun aScriptIsDownloadedWithItsTokensFilledAndKept() {
        // The template has one token the bridge context knows and one it does not: source_token
        // becomes srctok-7, and missing becomes the literal null.
        val url = server.publish("checkout", "1.2.0", "track('{{source_token}}', {{missing}});")
        fetch(url)
        assertEquals("track('srctok-7', null);", result!!.second)
        assertEquals(RemoteResourceMetadata.parseMetadata(url).fileHash, result!!.first)
        // The copy on disk keeps the template with its tokens unfilled, so the filling happens
        // only in the returned text.
        assertEquals("track('{{source_token}}', {{missing}});", File(app.filesDir, "rallelio/checkout.js").readText())
    }

    @Test
    fun aScriptThatDoesNotMatchTheHashOfItsUrlIsRefused() {
        val url = server.publish("checkout", "1.3.0", "track();")
        // replace swaps the content behind the same URL, so the hash in the URL no longer matches
        // the bytes served.
        server.replace(url, "steal();")
        fetch(url)
        assertNull(result)
        assertTrue(error is SecurityException)
        assertTrue(error!!.message!!.startsWith("Requested resource hash [" + RemoteResourceMetadata.parseMetadata(url).fileHash + "] does not match actual hash"))
        // A refused script leaves no file behind, and no result reaches the receiver.
        assertTrue(!File(app.filesDir, "rallelio/checkout.js").exists())
    }
}
