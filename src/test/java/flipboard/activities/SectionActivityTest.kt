package flipboard.activities

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonParser
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.flip.FlipView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/** The section screen (scrolling) opens with the section's items from the server; a phone scrolls unless Display mode says flipping. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SectionActivityTest.App::class)
class SectionActivityTest {
    class App : ServerApp({ baseUrl })

    companion object {
        // one server for the class: the app's API client keeps the base URL it was first built with
        private val seed = JsonParser.parseString(Files.readString(Path.of("stubs/flapserver/seed.json"))).asJsonObject
        // The path is relative to the directory the tests run from.
        private val baseUrl by lazy { FlapServer(seed).start() }
    }

    private fun open(sectionId: String) = StartHarness.launch(
        SectionActivity.createIntent(RuntimeEnvironment.getApplication(), sectionId, "test", null, null, false, null))

    @Test
    fun sectionShowsItsItems() {
        val screen = open("flipboard/topic%2Fscience")

        val texts = StartHarness.texts(screen.window.decorView)
        assertTrue(texts.containsAll(listOf("Bees count, and now we know how", "A comet comes back early")))
    }

    /** An item whose reason names no section shows in the feed with its title and its reason. */
    @Test
    fun anItemWhoseReasonNamesNoSectionShows() {
        // Added before the section opens, so the first load carries a reason whose sectionLinks
        // list is empty.
        seed.getAsJsonArray("items").map { it.asJsonObject }.first { it["id"].asString == "honey-1" }
            .add("reasonSimple", JsonParser.parseString("""{"text": "Popular with beekeepers", "sectionLinks": []}"""))
        val screen = open("flipboard/topic%2Fhoney")

        val texts = StartHarness.texts(screen.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Spinning the first frames", "Popular with beekeepers")))
    }

    /**
     * The view and all its descendants, depth first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun onAPhoneWithNothingChosenASectionWithPicturesScrolls() {
        val screen = open("flipboard/topic%2Fgardening")

        // Hidden views are left out, so a FlipView that exists but isn't shown does not count.
        val shown = views(screen.window.decorView).filter { it.isShown }
        assertTrue(shown.none { it is FlipView } && shown.any { it is RecyclerView })
        assertTrue(StartHarness.texts(screen.window.decorView).contains("Tomatoes that ripen in a cool summer"))
        // the rows' pictures come from the server (Picasso hands them over after a delay that the paused clock must reach)
        fun pictures() = views(screen.window.decorView).count { it is ImageView && it.isShown && it.drawable is BitmapDrawable }
        // At most 40 rounds of 250 ms on the looper clock, 10 s in all. The real sleep lets the
        // loader's threads hand the picture over.
        repeat(40) { if (pictures() == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)).also { Thread.sleep(50) } }
        assertTrue(pictures() > 0)
    }

    /** Pull to refresh: a reader pulls the feed down; the spinner stops and the list shows the server's items now. */
    @Test
    fun pullToRefreshShowsTheServersItems() {
        val screen = open("flipboard/topic%2Fcompost")
        // Changed after the first load, so only a refresh that asks the server again can show the
        // new title.
        seed.getAsJsonArray("items").map { it.asJsonObject }.first { it["id"].asString == "compost-1" }.addProperty("title", "Starting a heap in spring")

        fun find(view: View): SwipeRefreshLayout? = view as? SwipeRefreshLayout
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val swipe = find(screen.window.decorView)!!
        val time = SystemClock.uptimeMillis()
        // Down near the top, then a move every 60 px down to 1200, twenty in all, then up at 1200.
        // This pull is long enough to start the refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        for (y in 60..1200 step 60) swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100f, y.toFloat(), 0))
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 1300, MotionEvent.ACTION_UP, 100f, 1200f, 0))
        // the spinner's move ends in a drawn frame, which Robolectric doesn't draw: its view is told as a frame tells it
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke((0 until 2).map(swipe::getChildAt).first { it !is RecyclerView })
        // Waits for the refresh request and the list's update.
        StartHarness.settle(4000)

        assertFalse(swipe.isRefreshing)
        assertTrue(StartHarness.texts(screen.window.decorView).contains("Starting a heap in spring"))
    }
}
