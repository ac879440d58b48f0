package flipboard.service

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flapserver.FlapServer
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

/** Job 6: a section's feed comes from the server page by page. */
@RunWith(RobolectricTestRunner::class)
class SectionPagingTest {
    private lateinit var server: FlapServer

    @After
    fun stopServer() = server.stop()

    private fun seed(): JsonObject = JsonParser.parseString(Files.readString(Path.of("stubs/flapserver/seed.json"))).asJsonObject

    private fun recyclerView(view: View): RecyclerView? = view as? RecyclerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { recyclerView(group.getChildAt(it)) } }

    /** A feed longer than a page comes page by page: scrolling to the end loads the next page, and the feed then ends. */
    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        val seed = seed()
        seed.getAsJsonArray("sections").add(JsonParser.parseString(
            """{"remoteid":"flipboard/topic%2Flong","feedType":"topic","title":"Long","service":"flipboard","items":[${(1..25).joinToString(",") { "\"l-$it\"" }}]}"""))
        for (n in 1..25) {
            seed.getAsJsonArray("items").add(JsonParser.parseString(
                """{"id":"l-$n","type":"post","service":"flipboard","title":"Long story $n","excerptText":"x","sourceURL":"https://a.example/l$n"}"""))
        }
        server = FlapServer(seed)
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", server.start())
            .putLong("first_launch_time", 1L)
            .commit()
        val screen = StartHarness.launch(SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            "flipboard/topic%2Flong", "test", null, null, false, null))
        val section = (screen as SectionActivity).section
        assertEquals(20, section.items.size)
        assertFalse(section.isEndOfFeed)

        val list = recyclerView(screen.window.decorView)!!
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        StartHarness.settle()
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        StartHarness.settle(500)

        assertEquals(25, section.items.size)
        assertTrue(section.isEndOfFeed)
        assertTrue(StartHarness.texts(screen.window.decorView).contains("Long story 25"))
    }
}
