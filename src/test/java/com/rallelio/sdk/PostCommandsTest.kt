/*
 * Posts a tap and then a browser-activity page view through ButtonApi to a RallelioServer on
 * loopback. Each time it checks both the parsed reply the command hands to its FailableReceiver
 * and the request the server recorded. The server starts while the fields are built, and its URL
 * goes into ButtonApi. The @After method stops it after each test.
 */
package com.rallelio.sdk

import com.rallelio.sdk.internal.api.ButtonApi
import com.rallelio.sdk.internal.commands.PostBrowserActivityCommand
import com.rallelio.sdk.internal.commands.PostTapCommand
import com.rallelio.sdk.internal.core.FailableReceiver
import com.rallelio.sdk.internal.core.Storage
import com.rallelio.sdk.internal.models.BrowserActivityResponse
import com.rallelio.sdk.internal.purchasepath.PageViewDTO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rallelioserver.RallelioServer

/** The SDK's POST commands reach its API (the replacement on loopback) in the name of the install's user. */
@RunWith(RobolectricTestRunner::class)
class PostCommandsTest {
    private val server = RallelioServer()
    private val api = ButtonApi(server.start())
    private val storage = Storage(RuntimeEnvironment.getApplication())

    /**
     * Receiver keeps the last result or error. The asserts read result right after run(), so the
     * test relies on each command calling back before run returns.
     */
    private class Receiver<T> : FailableReceiver<T> {
        var result: T? = null
        var error: Throwable? = null
        override fun onResult(result: T) { this.result = result }
        override fun onError(error: Throwable) { this.error = error }
    }

    @After
    fun stop() = server.stop()

    @Test
    fun aTapAndAPageViewArePostedAndKept() {
        val tap = Receiver<JSONObject>()
        PostTapCommand(api, storage, "srctok-7", "camp-1", tap).run()
        assertEquals("tap-1", tap.result!!.getJSONObject("object").getString("id"))
        // Each recorded entry splits into the user identifier the request carried and its raw
        // body. single() also fails if the tap was posted twice or not at all.
        val (user, body) = server.posted("/v1/app/tap").single()
        assertEquals(storage.userIdentifier, user)
        assertEquals("camp-1", JSONObject(body).getString("campaign_id"))

        // addPage registers the URL with a match kind and a script. The browser-activity reply
        // then carries them back as matchType CHECKOUT and script.
        server.addPage("https://shop.example/cart", "checkout", "track();")
        val activity = Receiver<BrowserActivityResponse>()
        PostBrowserActivityCommand("https://shop.example/cart", "srctok-7", "camp-1", "org-3", listOf("first"),
            JSONObject().put("scroll", 40), api, storage, activity).run()
        assertEquals(PageViewDTO.MatchType.CHECKOUT, activity.result!!.matchType)
        assertEquals("track();", activity.result!!.script)
        // Index 1 of the recorded entry is the body, the same element that is destructured as body
        // above.
        val kept = JSONObject(server.posted("/v1/app/browser-activity").single()[1])
        assertEquals("org-3", kept.getString("merchant_org_id"))
        assertEquals(40, kept.getJSONObject("activity").getInt("scroll"))
    }
}
