/*
 * Two test classes each run SearchPhoneActivity with extra_query. SearchPhoneActivityTest uses a
 * FlapServer started lazily once for the class. It checks category headers and result rows, that a
 * topic row opens SectionActivity with the topic's id in an extra, and that "See more story" adds
 * rows beyond the first three. SearchLoadingRowTest points the app at a bound local socket that
 * never replies, so the list is still waiting when the spinner is checked.
 */
package flipboard.gui.search

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.gui.FLBusyView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import org.robolectric.annotation.Config

/** The search screen lists the server's results by category through SearchDelegate and SearchResultsAdapter. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SearchPhoneActivityTest.App::class)
class SearchPhoneActivityTest {
    class App : ServerApp({ baseUrl })
    private fun search(query: String): SearchPhoneActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity::class.java).putExtra("extra_query", query)
        return StartHarness.launch(intent) as SearchPhoneActivity
    }

    /**
     * Flattens the whole view tree depth-first, each view ahead of its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Climbs from the matching TextView to the ancestor that is a direct child of a RecyclerView,
     * the list's item view, and that view is clicked.
     */
    private fun row(activity: SearchPhoneActivity, text: String): View =
        views(activity.window.decorView).first { it is TextView && it.text.toString() == text }.let { v ->
            generateSequence(v) { it.parent as? View }.first { it.parent is androidx.recyclerview.widget.RecyclerView }
        }

    @Test
    fun aStoryIsFoundWithItsSectionAndOpensIt() {
        val activity = search("comet")
        val texts = StartHarness.texts(activity.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("STORY", "A comet comes back early", "Space", "TOPIC")))

        row(activity, "Space").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("flipboard.activities.SectionActivity", opened.component?.className)
        // Looks for the topic's id as the value of any extra, so the check does not depend on the
        // extra's key.
        assertTrue(opened.extras.toString(), opened.extras!!.keySet().any { opened.extras!!.get(it) == "flipboard/topic%2Fspace" })
    }

    @Test
    fun aCategoryShowsThreeRowsThenSeeMoreGivesTheRest() {
        val activity = search("e")
        val before = StartHarness.texts(activity.window.decorView)
        // The query "e" matches widely, yet only three "Cover Stories" texts show before the
        // category is expanded.
        assertEquals(before.toString(), 3, before.count { it == "Cover Stories" })

        row(activity, "See more story").performClick()
        StartHarness.settle(500)
        val after = StartHarness.texts(activity.window.decorView)
        assertFalse(after.contains("See more story"))
        // At least one text is present after the tap that was not there before.
        assertTrue(after.toString(), (after - before.toSet()).isNotEmpty())
    }

    companion object {
        // the app keeps its API client, and so the server's address, for the life of its process
        private val server = FlapServer()
        private val baseUrl by lazy { server.start() }
    }
}

/** The loading row of the search list is the spinner, while the server has not answered. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SearchLoadingRowTest.App::class)
class SearchLoadingRowTest {
    /**
     * The app's address is the silent socket's port on localhost, with a trailing slash.
     */
    class App : ServerApp({ "http://127.0.0.1:${silent.localPort}/" })
    /**
     * Bound to a free port when the companion loads and never served, so requests get no reply.
     */
    companion object { private val silent = ServerSocket(0) }
    @Test
    fun whileTheServerIsSilentTheListShowsTheSpinner() {
        // use closes the socket when the test ends.
        silent.use {
            val intent = Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity::class.java).putExtra("extra_query", "comet")
            val activity = Robolectric.buildActivity(SearchPhoneActivity::class.java, intent).setup().get()
            // Runs the main looper's queued work so the screen draws its first state while no
            // answer has come.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Walks the tree level by level until a level has no children; single() fails unless
            // exactly one FLBusyView exists.
            val spinner = generateSequence(listOf<View>(activity.window.decorView)) { level ->
                level.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.takeIf { it.isNotEmpty() }
            }.flatten().filterIsInstance<FLBusyView>().single()
            assertEquals(View.VISIBLE, spinner.visibility)
        }
    }
}
