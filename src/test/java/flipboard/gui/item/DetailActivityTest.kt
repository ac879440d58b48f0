/*
 * Exercises the detail screen under Robolectric, with the app pointed at one FlapServer started
 * lazily for the class. Tests find views with the recursive find helper and tap the nearest
 * clickable ancestor of an item's title. They then start the recorded intent through StartHarness,
 * so the detail screen gets the feed's own extras. The checks cover the web view's URL and
 * headers, the toolbar menu, the like toggle against the server's activity endpoint, the divider's
 * paint colour, the view history, and finishing without an item.
 */
package flipboard.gui.item

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.gui.FLWebView
import flipboard.history.ViewHistoryActivity
import flipboard.gui.actionbar.FLToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import resources.R

/** Tapping an item of a section's feed opens its detail: its title in the toolbar, its page in the web view. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DetailActivityTest.App::class)
class DetailActivityTest {
    class App : ServerApp({ serverUrl })
    // one server for the class: the app keeps its API client, and so the server's address, for its whole process
    companion object {
        private val serverUrl: String by lazy { FlapServer().start() }
    }

    /**
     * Searches depth-first, checking a parent before its children in index order, and returns the
     * first match or null.
     */
    private fun find(view: View, predicate: (View) -> Boolean): View? = when {
        predicate(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), predicate) }
        else -> null
    }

    @Test
    fun tappedItemOpensItsPage() {
        val feed = StartHarness.launch(SectionActivity.createIntent(
            RuntimeEnvironment.getApplication(), "flipboard/topic%2Ftechnology", "test", null, null, false, null))
        val title = "A smaller chip that runs cooler"
        // Settles up to five times, stopping once the title is on screen, since the feed's items
        // come from the server.
        repeat(5) { if (!StartHarness.texts(feed.window.decorView).contains(title)) StartHarness.settle() }
        var row: View? = find(feed.window.decorView) { it is TextView && it.text.toString() == title }
        // The title's text view is not itself clickable; the walk climbs to the nearest clickable
        // ancestor and ends at null if there is none.
        while (row != null && !row.isClickable) row = row.parent as? View
        row!!.performClick()
        // Robolectric records the started intent instead of launching it, so the test starts it by
        // hand below.
        val next = shadowOf(feed).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val detail = StartHarness.start(DetailActivity::class.java as Class<Activity>, next)
        StartHarness.settle()

        assertTrue(StartHarness.texts(detail.window.decorView).contains(title))
        val webView = find(detail.window.decorView) { it is FLWebView } as FLWebView
        assertEquals("https://news.example/tech/chip", shadowOf(webView).lastLoadedUrl)
        // Only the presence of the app header is checked, not its value.
        val headers = shadowOf(webView).lastAdditionalHttpHeaders
        assertEquals("https://flipboard.com/", headers["Referer"])
        assertTrue(headers.containsKey("X-Flipboard-App"))
        // the toolbar's menu offers the item's less like this and report
        val menu = (find(detail.window.decorView) { it is FLToolbar } as FLToolbar).menu
        assertTrue((0 until menu.size()).map { menu.getItem(it).title.toString() }.containsAll(listOf("Less like this", "Report")))

        // the item opened is in the view history
        @Suppress("UNCHECKED_CAST")
        val history = StartHarness.start(ViewHistoryActivity::class.java as Class<Activity>,
            android.content.Intent(RuntimeEnvironment.getApplication(), ViewHistoryActivity::class.java))
        StartHarness.settle()
        // The history screen is a separate activity that shows what opening the detail recorded.
        assertTrue(StartHarness.texts(history.window.decorView).contains(title))
    }

    /** A signed-in reader's like in the article's toolbar reaches the server, and the icon follows. */
    @Test
    fun toolbarLikeReachesTheServer() {
        flipboard.activities.UpdateAccountActivityTest.signInAsReader()
        val feed = StartHarness.launch(SectionActivity.createIntent(
            RuntimeEnvironment.getApplication(), "flipboard/topic%2Ftechnology", "test", null, null, false, null))
        var row: View? = find(feed.window.decorView) { it is TextView && it.text.toString() == "Headphones that last a week" }
        while (row != null && !row.isClickable) row = row.parent as? View
        row!!.performClick()
        @Suppress("UNCHECKED_CAST")
        val detail = StartHarness.start(DetailActivity::class.java as Class<Activity>, shadowOf(feed).nextStartedActivity)
        StartHarness.settle()
        val toolbar = find(detail.window.decorView) { it is FLToolbar } as FLToolbar
        // Reads the server's activity for user 1001 on item flipboard-tech-2; its likeCount shows
        // whether the like arrived.
        val activity = { java.net.URL("$serverUrl/v1/social/activity/1001?oid=flipboard-tech-2").readText() }
        // The icon is compared by the resource id it was created from, which tells ic_like from
        // ic_liked.
        val icon = { shadowOf(toolbar.menu.findItem(R.id.menu_item_like).icon).createdFromResId }
        assertEquals(R.drawable.ic_like, icon())
        toolbar.menu.performIdentifierAction(R.id.menu_item_like, 0)
        StartHarness.settle()
        assertTrue(activity().contains("\"likeCount\":1"))
        assertEquals(R.drawable.ic_liked, icon())
        // A second tap on the same item unlikes it, so both the count and the icon go back.
        toolbar.menu.performIdentifierAction(R.id.menu_item_like, 0)
        StartHarness.settle()
        assertTrue(activity().contains("\"likeCount\":0"))
        assertEquals(R.drawable.ic_like, icon())
    }

    /** The divider under the article's toolbar, which its layout enables without a colour, has the toolbar's default colour. */
    @Test
    fun toolbarDividerHasTheDefaultColour() {
        @Suppress("UNCHECKED_CAST")
        val detail = StartHarness.start(DetailActivity::class.java as Class<Activity>,
            android.content.Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
                .putExtra("sid", "flipboard/topic%2Ftechnology").putExtra("extra_current_item", "tech-1"))
        StartHarness.settle()
        val toolbar = find(detail.window.decorView) { it is FLToolbar } as FLToolbar
        assertTrue(toolbar.getDividerEnabled())
        // The expected colour depends on whether the toolbar is inverted.
        val expected = detail.getColor(if (toolbar.isInverted) R.color.toolbar_divider_inverted else R.color.toolbar_divider)
        // dividerPaint is a private field, so it is read by reflection.
        assertEquals(expected, ReflectionHelpers.getField<android.graphics.Paint>(toolbar, "dividerPaint").color)
    }

    @Test
    fun withoutAnItemItFinishes() {
        // With neither a section nor an item extra, the screen finishes during start.
        val screen = StartHarness.start(
            @Suppress("UNCHECKED_CAST") (DetailActivity::class.java as Class<Activity>),
            android.content.Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java))
        assertTrue(screen.isFinishing)
    }
}
