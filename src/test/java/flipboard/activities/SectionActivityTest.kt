package flipboard.activities

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flapserver.FlapServer
import flipboard.StartHarness
import flipboard.flip.FlipView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 7: the section screen (scrolling) opens with the section's items from the server; a phone scrolls unless Display mode says flipping. */
@RunWith(RobolectricTestRunner::class)
class SectionActivityTest {
    companion object {
        // one server for the class: the app keeps the base URL it first read for the life of the process
        private val server = FlapServer()
        private val baseUrl by lazy { server.start() }
    }

    @Before
    fun startServer() {
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", baseUrl)
            .putLong("first_launch_time", 1L)
            .commit()
    }

    private fun open(sectionId: String) = StartHarness.launch(
        SectionActivity.createIntent(RuntimeEnvironment.getApplication(), sectionId, "test", null, null, false, null))

    @Test
    fun sectionShowsItsItems() {
        val screen = open("flipboard/topic%2Fscience")

        val texts = StartHarness.texts(screen.window.decorView)
        assertTrue(texts.containsAll(listOf("Bees count, and now we know how", "A comet comes back early")))
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun onAPhoneWithNothingChosenASectionWithPicturesScrolls() {
        val screen = open("flipboard/topic%2Fgardening")

        val shown = views(screen.window.decorView).filter { it.isShown }
        assertTrue(shown.none { it is FlipView } && shown.any { it is RecyclerView })
        assertTrue(StartHarness.texts(screen.window.decorView).contains("Tomatoes that ripen in a cool summer"))
    }
}
