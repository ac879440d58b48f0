package flipboard.gui.board

import flapserver.FlapServer
import flipboard.StartHarness
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 3: the home carousel opens with the sections the server holds for the reader, and their items. */
@RunWith(RobolectricTestRunner::class)
class HomeCarouselActivityTest {
    private val server = FlapServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun homeShowsTheReadersSectionsWithTheirItems() {
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", server.start())
            .putLong("first_launch_time", 1L)
            .commit()

        val home = StartHarness.launch(HomeCarouselActivity.createIntentWithAction(RuntimeEnvironment.getApplication(), "startup"))

        val texts = StartHarness.texts(home.window.decorView).map { it.lowercase() }
        // a guest's home: the server's default favorites, the first one open on its items
        assertTrue(texts.containsAll(listOf("cover stories", "technology", "science")))
        assertTrue("a smaller chip that runs cooler" in texts)
        assertFalse("travel" in texts)
    }
}
