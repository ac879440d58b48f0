/*
 * Opens SectionActivity on a Long topic that the seed gains with 25 items, and checks that the
 * feed arrives in pages. The first load is expected to hold 20 items with more to come. Scrolling
 * the RecyclerView to its last row twice, settling in between, should fetch the remaining 5, mark
 * the end of the feed and put the last title on screen. recyclerView walks the view tree depth
 * first and returns the first RecyclerView it meets, or null.
 */
package flipboard.service

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.SectionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.annotation.Config

/** A section's feed comes from the server page by page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SectionPagingTest.App::class)
class SectionPagingTest {
    class App : ServerApp({ server.start() })
    companion object {
        private val server = FlapServer(JsonParser.parseString(Files.readString(Path.of("stubs/flapserver/seed.json"))).asJsonObject.apply {
            getAsJsonArray("sections").add(JsonParser.parseString(
                """{"remoteid":"flipboard/topic%2Flong","feedType":"topic","title":"Long","service":"flipboard","items":[${(1..25).joinToString(",") { "\"l-$it\"" }}]}"""))
            for (n in 1..25) {
                getAsJsonArray("items").add(JsonParser.parseString(
                    """{"id":"l-$n","type":"post","service":"flipboard","title":"Long story $n","excerptText":"x","sourceURL":"https://a.example/l$n"}"""))
            }
        })
    }

    @After
    fun stopServer() = server.stop()

    private fun recyclerView(view: View): RecyclerView? = view as? RecyclerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { recyclerView(group.getChildAt(it)) } }

    /** A feed longer than a page comes page by page: scrolling to the end loads the next page, and the feed then ends. */
    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        val screen = StartHarness.launch(SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            "flipboard/topic%2Flong", "test", null, null, false, null))
        val section = (screen as SectionActivity).section
        // 20 is the first page the test expects, and with 25 items that leaves 5 for the next
        // page.
        assertEquals(20, section.items.size)
        assertFalse(section.isEndOfFeed)

        val list = recyclerView(screen.window.decorView)!!
        // The first scroll brings the last loaded row into view, which should start the request
        // for the next page, and the settle lets the request finish.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        StartHarness.settle()
        // itemCount is read again here, so after the new page arrives this scroll reaches the real
        // last row.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        StartHarness.settle(500)

        assertEquals(25, section.items.size)
        // All 25 items are in and the feed reports its end, so no further page is asked for.
        assertTrue(section.isEndOfFeed)
        assertTrue(StartHarness.texts(screen.window.decorView).contains("Long story 25"))
    }
}
