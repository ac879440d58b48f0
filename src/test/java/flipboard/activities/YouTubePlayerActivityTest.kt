/*
 * Starts YouTubePlayerActivity through StartHarness with extras naming a section, an item in it
 * and a video id. It then finds the WebView and checks the URL it loaded. Next, it polls the view
 * history until the item's entry appears. The cover stories feed is fetched before the screen
 * opens, so the section's items are loaded by then. The second test shows that an intent without
 * extras finishes the screen.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.paging.PagingSource
import app.viewhistory.ViewHistoryPagingSource
import flipboard.history.ViewHistoryDatabase
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.io.SectionRequests
import flipboard.service.FlipboardManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The YouTube screen plays the video of its extras and adds the item to the view history. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YouTubePlayerActivityTest.App::class)
class YouTubePlayerActivityTest {
    class App : ServerApp({ baseUrl })
    companion object { private val baseUrl by lazy { FlapServer().start() } }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) =
        StartHarness.start(YouTubePlayerActivity::class.java as Class<Activity>, intent).also { StartHarness.settle() }

    /**
     * Depth-first search that returns the first view matching the predicate in pre-order, or null
     * when none does.
     */
    private fun find(view: View, predicate: (View) -> Boolean): View? = when {
        predicate(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), predicate) }
        else -> null
    }

    @Test
    fun playsTheVideoAndRemembersTheItem() {
        val coverStories = FlipboardManager.instance.user.getSection("auth/flipboard/coverstories")!!
        SectionRequests.fetchFeed(coverStories).blockingFirst()
        val screen = start(Intent(RuntimeEnvironment.getApplication(), YouTubePlayerActivity::class.java)
            .putExtra("sid", "auth/flipboard/coverstories")
            .putExtra("extra_current_item", "tech-1")
            .putExtra("youtube_video_id", "dQw4w9WgXcQ?t=10")
            .putExtra("log_usage", true))

        val player = find(screen.window.decorView) { it is WebView } as WebView
        // The id's "?t=10" suffix is not in the embed URL, and autoplay=1 is added.
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ?autoplay=1", shadowOf(player).lastLoadedUrl)
        // the entry is written in the background; the history screen's first page is the newest entries
        val firstPage = ViewHistoryPagingSource(ViewHistoryDatabase.getInstance().getHistoryDao(), null)
        var titles = emptyList<String?>()
        // Up to 20 tries 100 ms apart, about 2 s in all. Each try loads a first page of 10 entries
        // and stops trying once a page has titles.
        repeat(20) {
            if (titles.isEmpty()) {
                Thread.sleep(100)
                val page = runBlocking { firstPage.load(PagingSource.LoadParams.Refresh(null, 10, false)) }
                titles = (page as PagingSource.LoadResult.Page).data.map { it.title }
            }
        }
        // Exactly one history entry, carrying the title of the tech-1 item.
        assertEquals(listOf("A smaller chip that runs cooler"), titles)
    }

    @Test
    fun withoutExtrasItFinishes() {
        // With no extras, the screen finishes.
        val screen = start(Intent(RuntimeEnvironment.getApplication(), YouTubePlayerActivity::class.java))
        assertTrue(screen.isFinishing)
    }
}
