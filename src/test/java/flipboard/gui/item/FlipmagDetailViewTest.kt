/*
 * Opens a DetailActivity directly by sid and extra_current_item, against a FlapServer started once
 * for the class. It checks that the item renders as FlipmagDetailView with its title and its
 * page's URL. Then it hands flipmag: URLs to the web view's client by hand, as the loaded page
 * would. A finished pagination must make pageLoadObservable emit true and complete, and must hide
 * busyView. A showImage command must launch ImagePopupActivity with the decoded image URL.
 */
package flipboard.gui.item

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.DetailActivity
import flipboard.activities.ImagePopupActivity
import flipboard.gui.FLWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An item with a partner's magazine page opens in FlipmagDetailView, whose page's flipmag: commands act. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlipmagDetailViewTest.App::class)
class FlipmagDetailViewTest {
    class App : ServerApp({ serverUrl })
    companion object {
        private val serverUrl: String by lazy { FlapServer().start() }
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
        // A true result means the client takes the flipmag: URL itself instead of letting the web
        // view load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "flipmag:pagination-did-finish"))
        StartHarness.settle(500)
        loaded.assertValue(true).assertComplete()
        assertEquals(View.GONE, page.findViewById<View>(app.resources.IdRes.busyView).visibility)

        // a tap on one of its pictures opens it over the page
        val rect = Uri.encode("{\"left\":10,\"top\":20,\"width\":100,\"height\":50}")
        client.shouldOverrideUrlLoading(webView, "flipmag://showImage?url=" + Uri.encode("https://gearweekly.example/fold.jpg") + "&clientRect=" + rect)
        // Only recorded by Robolectric; the intent is checked without starting the popup.
        val popup = shadowOf(detail).nextStartedActivity
        assertEquals(ImagePopupActivity::class.java.name, popup.component!!.className)
        assertEquals("https://gearweekly.example/fold.jpg", popup.getStringExtra(ImagePopupActivity.EXTRA_IMAGE_URL))
    }
}
