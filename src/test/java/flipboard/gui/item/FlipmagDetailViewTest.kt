package flipboard.gui.item

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonParser
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.DetailActivity
import flipboard.activities.ImagePopupActivity
import flipboard.gui.FLWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.nio.file.Files
import java.nio.file.Path

/** An item with a partner's magazine page opens in FlipmagDetailView, whose page's flipmag: commands act. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlipmagDetailViewTest.App::class)
class FlipmagDetailViewTest {
    class App : ServerApp({ serverUrl })
    companion object {
        // the seed, with a status post of the gadgets topic that links a partner's magazine page too
        private val serverUrl: String by lazy {
            FlapServer(JsonParser.parseString(Files.readString(Path.of("stubs/flapserver/seed.json"))).asJsonObject.apply {
                getAsJsonArray("items").add(JsonParser.parseString("""{"id":"gadget-status-1","type":"status","service":"flipboard",
                    "text":"Our folding phone issue is out","sourceMagazineURL":"https://gearweekly.example/flipmag/folding-phones"}"""))
                getAsJsonArray("sections").map { it.asJsonObject }.first { it["remoteid"].asString == "flipboard/topic%2Fgadgets" }
                    .getAsJsonArray("items").add("gadget-status-1")
            }).start()
        }
    }

    /** Opens the detail of the gadgets topic's [item] as the feed does; returns its screen's controller and its page. */
    private fun openDetail(item: String): Pair<ActivityController<DetailActivity>, FlipmagDetailView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
            .putExtra("sid", "flipboard/topic%2Fgadgets")
            .putExtra("extra_current_item", item)
        val controller = Robolectric.buildActivity(DetailActivity::class.java, intent).setup()
        StartHarness.settle()
        return controller to find(controller.get().window.decorView) { it is FlipmagDetailView } as FlipmagDetailView
    }

    private fun find(view: View, predicate: (View) -> Boolean): View? = when {
        predicate(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), predicate) }
        else -> null
    }

    @Test
    fun magazineItemLoadsItsPageAndRunsItsCommands() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
            .putExtra("sid", "flipboard/topic%2Fgadgets")
            .putExtra("extra_current_item", "gadget-mag-1")
        @Suppress("UNCHECKED_CAST")
        val detail = StartHarness.start(DetailActivity::class.java as Class<Activity>, intent)
        StartHarness.settle()

        val page = find(detail.window.decorView) { it is FlipmagDetailView } as FlipmagDetailView
        assertTrue(StartHarness.texts(page).contains("The folding phone issue"))
        val webView = find(page) { it is FLWebView } as FLWebView
        assertEquals("https://gearweekly.example/flipmag/folding-phones", shadowOf(webView).lastLoadedUrl)

        // the page has laid itself out: the loading indicator goes
        val loaded = page.pageLoadObservable.test()
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "flipmag:pagination-did-finish"))
        StartHarness.settle(500)
        loaded.assertValue(true).assertComplete()
        assertEquals(View.GONE, page.findViewById<View>(app.resources.IdRes.busyView).visibility)

        // a tap on one of its pictures opens it over the page
        val rect = Uri.encode("{\"left\":10,\"top\":20,\"width\":100,\"height\":50}")
        client.shouldOverrideUrlLoading(webView, "flipmag://showImage?url=" + Uri.encode("https://gearweekly.example/fold.jpg") + "&clientRect=" + rect)
        val popup = shadowOf(detail).nextStartedActivity
        assertEquals(ImagePopupActivity::class.java.name, popup.component!!.className)
        assertEquals("https://gearweekly.example/fold.jpg", popup.getStringExtra(ImagePopupActivity.EXTRA_IMAGE_URL))
    }

    /**
     * In landscape the page's portrait size is derived from the display with its sides swapped, so it is taller than
     * wide; leaving the screen leaves the page's web view paused.
     */
    @Test
    fun landscapePortraitSizeIsTallAndLeavingPausesThePage() {
        RuntimeEnvironment.setQualifiers("+land")
        val (controller, page) = openDetail("gadget-mag-1")
        val webView = find(page) { it is FLWebView } as FLWebView
        val bridge = shadowOf(webView).getJavascriptInterface("FLBridgeAndroid") as FlipmagDetailView.FLBridge
        val portrait = JSONObject(bridge.flipmagVariables).getJSONObject("flipboardPageSizes").getJSONObject("portrait")
        assertTrue(portrait.toString(), portrait.getDouble("height") > portrait.getDouble("width"))

        controller.pause().stop().destroy()
        assertTrue("the web view is not paused as the page leaves the screen", shadowOf(webView).wasOnPauseCalled())
    }

    /** A status post with a magazine page has no web view of its own: its page still flips to and leaves the screen. */
    @Test
    fun statusItemWithoutWebViewFlipsAndLeaves() {
        val (controller, page) = openDetail("gadget-status-1")
        assertNull(shadowOf(find(page) { it is FLWebView } as FLWebView).lastLoadedUrl)
        page.setCurrentPage(0)
        controller.pause().stop().destroy()
        assertEquals(0, page.currentPage)
    }
}
