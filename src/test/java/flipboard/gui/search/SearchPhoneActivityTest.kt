package flipboard.gui.search

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flapserver.FlapServer
import flipboard.StartHarness
import flipboard.gui.FLBusyView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** Job 41: the search screen lists the server's results by category through SearchDelegate and SearchResultsAdapter. */
@RunWith(RobolectricTestRunner::class)
class SearchPhoneActivityTest {
    private fun search(query: String): SearchPhoneActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", baseUrl).commit()
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity::class.java).putExtra("extra_query", query)
        return StartHarness.launch(intent) as SearchPhoneActivity
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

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
        assertTrue(opened.extras.toString(), opened.extras!!.keySet().any { opened.extras!!.get(it) == "flipboard/topic%2Fspace" })
    }

    @Test
    fun aCategoryShowsThreeRowsThenSeeMoreGivesTheRest() {
        val activity = search("e")
        val before = StartHarness.texts(activity.window.decorView)
        assertEquals(before.toString(), 3, before.count { it == "Cover Stories" })

        row(activity, "See more story").performClick()
        StartHarness.settle(500)
        val after = StartHarness.texts(activity.window.decorView)
        assertFalse(after.contains("See more story"))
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
class SearchLoadingRowTest {
    @Test
    fun whileTheServerIsSilentTheListShowsTheSpinner() {
        ServerSocket(0).use { silent ->
            RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
                .putString("pref_key_flap_base_url_override", "http://127.0.0.1:${silent.localPort}/").commit()
            val intent = Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity::class.java).putExtra("extra_query", "comet")
            val activity = StartHarness.launch(intent)
            val spinner = generateSequence(listOf<View>(activity.window.decorView)) { level ->
                level.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.takeIf { it.isNotEmpty() }
            }.flatten().filterIsInstance<FLBusyView>().single()
            assertEquals(View.VISIBLE, spinner.visibility)
        }
    }
}
