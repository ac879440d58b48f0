package flipboard.gui.board

import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The home carousel opens with the sections the server holds for the reader, and their items. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HomeCarouselActivityTest.App::class)
class HomeCarouselActivityTest {
    /**
     * The server starts when the app first asks for its base URL; the same server object is
     * stopped after each test.
     */
    class App : ServerApp({ server.start() })
    companion object { private val server = FlapServer() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun homeShowsTheReadersSectionsWithTheirItems() {
        val home = StartHarness.launch(HomeCarouselActivity.createIntentWithAction(RuntimeEnvironment.getApplication(), "startup"))

        val texts = StartHarness.texts(home.window.decorView).map { it.lowercase() }
        // a guest's home: the server's default favorites, the first one open on its items
        assertTrue(texts.containsAll(listOf("cover stories", "technology", "science")))
        // An item title from the first open section shows its items loaded, not just the section
        // names.
        assertTrue("a smaller chip that runs cooler" in texts)
        assertFalse("travel" in texts)
    }
}
