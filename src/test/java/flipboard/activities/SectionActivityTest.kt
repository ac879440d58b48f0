package flipboard.activities

import flapserver.FlapServer
import flipboard.StartHarness
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 7: the section screen (scrolling) opens with the section's items from the server. */
@RunWith(RobolectricTestRunner::class)
class SectionActivityTest {
    private val server = FlapServer()
    private lateinit var baseUrl: String

    @Before
    fun startServer() {
        baseUrl = server.start()
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", baseUrl)
            .putLong("first_launch_time", 1L)
            .commit()
    }

    @After
    fun stopServer() = server.stop()

    private fun open(sectionId: String) = StartHarness.launch(
        SectionActivity.createIntent(RuntimeEnvironment.getApplication(), sectionId, "test", null, null, false, null))

    @Test
    fun sectionShowsItsItems() {
        val screen = open("flipboard/topic%2Fscience")

        val texts = StartHarness.texts(screen.window.decorView)
        assertTrue(texts.containsAll(listOf("Bees count, and now we know how", "A comet comes back early")))
    }
}
