package flipboard.activities

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonParser
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.flip.FlipView
import flipboard.gui.FollowButton
import flipboard.gui.item.FeedItemView
import flipboard.gui.section.SectionPage
import flipboard.gui.section.SectionPaginator
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** With the Display mode setting on Flipping, a phone's section screen flips pages of the section's items. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SectionFlipModeTest.App::class)
class SectionFlipModeTest {
    class App : ServerApp({ server.start() })
    companion object {
        private val server = FlapServer(JsonParser.parseString(Files.readString(Path.of("stubs/flapserver/seed.json"))).asJsonObject.apply {
            getAsJsonArray("sections").add(JsonParser.parseString(
                """{"remoteid":"flipboard/topic%2Fflips","feedType":"topic","title":"Flips","service":"flipboard","items":[${(1..8).joinToString(",") { "\"f-$it\"" }}]}"""))
            for (n in 1..8) {
                getAsJsonArray("items").add(JsonParser.parseString(
                    """{"id":"f-$n","type":"post","service":"flipboard","title":"Flip story $n","excerptText":"x","sourceURL":"https://a.example/f$n","image":{"smallURL":"{server}/images/bees.png","original_width":100,"original_height":100}}"""))
            }
        })
    }

    @After
    fun stopServer() = server.stop()

    private fun flipView(view: View): FlipView? = view as? FlipView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { flipView(group.getChildAt(it)) } }

    // Drags over the view from [from] to [to] (fractions of its height); with [release] the finger is lifted.
    private fun drag(view: View, from: Float, to: Float, release: Boolean = true) {
        val x = view.width / 2f
        val down = SystemClock.uptimeMillis()
        val ys = (0..3).map { view.height * (from + (to - from) * it / 3) }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, ys.first(), 0))
        ys.drop(1).forEachIndexed { i, y ->
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * (i + 1), MotionEvent.ACTION_MOVE, x, y, 0))
        }
        if (release) view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, ys.last(), 0))
    }

    /** Opens the Flips topic with the Display mode setting on Flipping. */
    private fun openFlips(): android.app.Activity {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("user_settings", 0).edit().putBoolean("pref_key_ngl_toggle", false).commit()
        val screen = StartHarness.launch(SectionActivity.createIntent(app, "flipboard/topic%2Fflips", "test", null, null, false, null))
        StartHarness.settle(500)
        return screen
    }

    private fun pages(pager: FlipView): List<SectionPage> = (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<SectionPage>()

    @Test
    fun flippingForwardShowsTheNextPage() {
        val app = RuntimeEnvironment.getApplication()
        // Settings > Display mode > Flipping
        app.getSharedPreferences("user_settings", 0).edit().putBoolean("pref_key_ngl_toggle", false).commit()

        val screen = StartHarness.launch(SectionActivity.createIntent(app, "flipboard/topic%2Fflips", "test", null, null, false, null))
        StartHarness.settle(500)
        val pager = flipView(screen.window.decorView)!!
        val firstPage = StartHarness.texts(pager)
        assertTrue(firstPage.toString(), firstPage.contains("Flip story 1"))
        assertFalse(firstPage.toString(), firstPage.contains("Flip story 8"))
        // Each page is a SectionPage: the section's toolbar (with the section's title) heads it, over the titles of its page's items
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.visibility == View.VISIBLE && it is SectionPage } as SectionPage
        assertNotNull(page.getHeaderView()!!.toolbar)
        assertEquals(page.getItems().map { it.title } + "Flips", StartHarness.texts(page))

        drag(pager, 0.8f, 0.2f)
        StartHarness.settle(500)

        assertEquals(1, pager.currentPageIndex)
        val secondPage = StartHarness.texts(pager)
        assertFalse(secondPage.toString(), secondPage.contains("Flip story 1"))
        assertTrue(secondPage.toString(), secondPage.any { it.startsWith("Flip story ") })

        // Flipping back goes to the first page; pulling further back shows the refresh header instead
        drag(pager, 0.2f, 0.8f)
        StartHarness.settle(500)
        assertEquals(0, pager.currentPageIndex)
        drag(pager, 0.2f, 0.8f, release = false)
        assertTrue(StartHarness.texts(pager).contains("Release to refresh"))

        // a signed-in reader follows the page's topic from its toolbar: the followed topic's toolbar, the personalize option in place of the follow button
        UpdateAccountActivityTest.signInAsReader("reader", "flipper1")
        val followed = flipView(StartHarness.launch(SectionActivity.createIntent(app, "flipboard/topic%2Fflips", "test", null, null, false, null)).window.decorView)!!
        val toolbar = ((0 until followed.childCount).map { followed.getChildAt(it) }.first { it.visibility == View.VISIBLE && it is SectionPage } as SectionPage).getHeaderView()!!.toolbar!!
        val follow = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<FollowButton>().single()
        follow.findViewById<View>(resources.R.id.follow_button).performClick()
        StartHarness.settle(500)
        assertEquals(View.GONE, follow.visibility)
        assertTrue(toolbar.menu.findItem(resources.R.id.menu_personalize).isVisible)
    }

    /** An ad placed while the page of an ad placed before is shown gets a page of its own right after that page. */
    @Test
    fun adPlacedOnAnAdPageFollowsIt() {
        val screen = openFlips()
        val pager = flipView(screen.window.decorView)!!
        val paginator = ReflectionHelpers.getField<SectionPaginator>(ReflectionHelpers.getField<Any>(screen, "presenter"), "paginator")
        fun ad(name: String) = FeedItem("post").apply { id = name; title = name }
        fun shownItems() = pages(pager).first { it.visibility == View.VISIBLE }.getItems().map { it.title }
        val pageCount = paginator.getPageCount()

        paginator.createPageAfterCurrentGroup(ad("Ad A"))
        pager.flipTo(1, false)
        assertEquals(listOf("Ad A"), shownItems())
        paginator.createPageAfterCurrentGroup(ad("Ad B"))
        assertEquals(pageCount + 2, paginator.getPageCount())
        pager.flipTo(2, false)
        assertEquals(listOf("Ad B"), shownItems())
    }

    /** An item view of a page that is bound to another item shows the comment count of that item, no longer the first one's. */
    @Test
    fun reboundItemViewFollowsTheNewItemsComments() {
        val screen = openFlips()
        val pager = flipView(screen.window.decorView)!!
        val pages = pages(pager)
        val page = pages.first { it.visibility == View.VISIBLE }
        val view = (0 until page.childCount).map { page.getChildAt(it) }.filterIsInstance<FeedItemView>().first()
        val first = view.item
        val other = pages.first { it !== page }.getItems().first()
        fun comments(count: Int) = CommentaryResult.Item.make().apply { commentCount = count }

        view.bind(page.getSection(), other)
        val shown = view.findViewById<TextView>(resources.R.id.item_comment_count)
        first.setActivity(comments(7), Long.MAX_VALUE)
        assertEquals("the first item's comment count shows", View.GONE, shown.visibility)
        other.setActivity(comments(3), Long.MAX_VALUE)
        assertEquals("3", shown.text.toString())
    }
}
