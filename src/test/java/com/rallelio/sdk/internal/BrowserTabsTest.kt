/*
 * Builds a BrowserTabsManager whose whitelist holds only AboutActivity, with a limit of three
 * tabs, and walks a reader through the flow. The reader opens a link in WebViewActivity, leaves
 * it, opens AboutActivity, taps the tab in its bar, and the tab's intent is then opened. The API
 * base URL is stored before ButtonRepository.getInstance is called, and the manager's event
 * tracker shares that repository's api and storage. The server's records can arrive after the call
 * that causes them, so waitFor polls them while idling the main looper.
 */
package com.rallelio.sdk.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.rallelio.sdk.internal.core.ApplicationHooks
import com.rallelio.sdk.internal.core.Storage
import com.rallelio.sdk.internal.events.EventTracker
import com.rallelio.sdk.internal.models.App
import com.rallelio.sdk.internal.models.BrowserTabsWhitelist
import com.rallelio.sdk.internal.models.MetaInfo
import com.rallelio.sdk.internal.views.BrowserTabsBar
import com.rallelio.sdk.models.Link
import flipboard.activities.AboutActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import rallelioserver.RallelioServer

/**
 * The app turns the browser tabs on as the README shows; a partner's page the reader left comes back as a tab
 * on a whitelisted screen, and its tap opens the SDK's browser again, whose page view reaches the API's replacement.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserTabsTest {
    private val server = RallelioServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is set only by turnTabsOn, so a test calls that before touching tabs.
     */
    private lateinit var tabs: BrowserTabsManager

    @After
    fun stop() = server.stop()

    private fun turnTabsOn(repository: ButtonRepository) {
        tabs = BrowserTabsManager(ApplicationHooks(app), repository, EventTracker(repository.api, repository.storage))
        // The whitelist maps a screen's simple class name to a value. Only AboutActivity is
        // listed, so WebViewActivity gets no tab bar, as the log check below shows.
        tabs.setWhitelist(BrowserTabsWhitelist(mapOf("AboutActivity" to 0)))
        tabs.setTabLimit(3)
        tabs.enableTabs()
    }

    private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)

    /**
     * Idles the main looper, then returns the first non-null value of what. With 600 tries and 50
     * ms sleeps, it gives up after about 30 s plus idle time and throws AssertionError.
     */
    private fun <T> waitFor(what: () -> T?): T {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun aTabOpensThePartnersPageAgainAndItsPageViewReachesTheApi() {
        Storage(app).setApiBaseUrl(server.start())
        turnTabsOn(ButtonRepository.getInstance(app))

        // the reader opens a partner's link in the SDK's browser (a screen out of the whitelist: no tabs), then leaves it
        val link = Link(Uri.parse("https://shop.example/cart"))
        val first = Robolectric.buildActivity(WebViewActivity::class.java, WebViewActivity.createIntent(app,
            App("com.shop"), MetaInfo("srctok-7", "Shop", null, false), link, false)).setup()
        // A single child under android.R.id.content means no tab bar was added next to the
        // browser's own view.
        assertEquals(1, content(first.get()).childCount)
        assertTrue(ShadowLog.getLogsForTag("BrowserTabsManager").any {
            it.msg == "Will not show tabs! Activity [WebViewActivity] is not in whitelist"
        })
        // Pausing and stopping the first browser is the reader leaving the page, which the tab
        // check on AboutActivity expects to have happened.
        first.pause().stop()

        val screen = Robolectric.buildActivity(AboutActivity::class.java, Intent()).setup().get()
        // The bar is looked for only among the content's direct children. single() fails if there
        // is none or more than one.
        val bar = (0 until content(screen).childCount).map { content(screen).getChildAt(it) }
            .filterIsInstance<BrowserTabsBar>().single()
        // The first child of the bar's first LinearLayout is the tab's name. It shows "Shop", the
        // name given in the first browser's MetaInfo.
        val name = (bar.getChildAt(0) as LinearLayout).getChildAt(0) as TextView
        assertEquals("Shop", name.text.toString())
        name.performClick()

        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component!!.className)
        // The intent the tab starts carries EXTRA_IS_TAB set to true.
        assertTrue(opened.getBooleanExtra(WebViewActivity.EXTRA_IS_TAB, false))
        // The tap posts a btn:webview-resume event with the page's URL. waitFor is needed because
        // the post may land after the click returns.
        val resume = JSONObject(waitFor { server.posted("/v1/app/events").firstOrNull() }[1])
        assertEquals("btn:webview-resume", resume.getString("name"))
        assertEquals("https://shop.example/cart", resume.getJSONObject("value").getString("url"))

        // The page is registered before the second browser opens, so the browser-activity reply
        // can carry its script.
        server.addPage("https://shop.example/cart", "checkout", "track();")
        val browser = Robolectric.buildActivity(WebViewActivity::class.java, opened).setup().get()
        val webView = content(browser).getChildAt(0) as WebView
        // Robolectric loads no page, so onPageFinished is called on the WebView's client by hand
        // to trigger the page-view post.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://shop.example/cart")
        val (user, body) = waitFor { server.posted("/v1/app/browser-activity").firstOrNull() }
        assertEquals(Storage(app).userIdentifier, user)
        assertEquals("srctok-7", JSONObject(body).getString("source_token"))
        // The script from the reply ends up evaluated in the WebView. It is polled from
        // lastEvaluatedJavascript because it may come in after the post.
        assertEquals("track();", waitFor { shadowOf(webView).lastEvaluatedJavascript })
    }
}
