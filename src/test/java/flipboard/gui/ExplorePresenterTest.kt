package flipboard.gui

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.ContentGuideStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.annotation.Config

/** The explore page of the home screen shows the content guide of the reader's edition from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExplorePresenterTest.App::class)
class ExplorePresenterTest {
    class App : ServerApp({ "http://127.0.0.1:$port" })
    private lateinit var server: FlapServer

    @After
    fun stopServer() = server.stop()

    // The app keeps its server clients for the life of the process: each test's server takes the port it was given.
    companion object {
        // Picked once for the process. ServerSocket(0) lets the system choose a free port, which
        // is released at once and then taken by each test's server in turn.
        private val port = ServerSocket(0).use { it.localPort }
    }

    /**
     * Read fresh on every call, so a test can change its copy without touching the others.
     */
    private fun seed(): JsonObject = JsonParser.parseString(Files.readString(Path.of("stubs/flapserver/seed.json"))).asJsonObject

    private fun openExplore(seed: JsonObject, groupId: String? = null, locale: String? = null): List<String> {
        // Each test starts its own server with its own seed on the shared port, and the @After
        // stops it so the next test can bind the port again.
        server = FlapServer(seed)
        val app = RuntimeEnvironment.getApplication()
        server.start(port)
        // as the edition setting sets it
        ContentGuideStore.locale = locale ?: "use_system_default"
        val intent = HomeCarouselActivity.createIntentWithAction(app, "startup", HomeCarouselActivity.Action.ContentGuideTarget(groupId))
        return StartHarness.texts(StartHarness.launch(intent).window.decorView)
    }

    @Test
    fun exploreOpensOnTheFirstGroupWithBricksHeadersAndTheEditionSwitch() {
        val texts = openExplore(seed())

        // the spotlight carousel, the edition switch, two bricks in one row, then the "Sections" subhead
        val expected = listOf("For You", "Space", "U.S. Edition", "Switch edition", "Gadgets", "Software", "SECTIONS", "Travel")
        // The filter keeps the on-screen order, so this checks the order of the expected texts as
        // well as their presence; other texts are ignored.
        assertEquals(expected, texts.filter { it in expected })
        assertFalse("Hidden Space" in texts)
    }

    @Test
    fun theEditionFollowsTheContentGuideLocale() {
        val texts = openExplore(seed(), locale = "fr_FR")

        assertTrue(texts.toString(), "Édition française" in texts)
        assertFalse("U.S. Edition" in texts)
    }

    @Test
    fun theTvGroupShowsItsSectionsAsRows() {
        val texts = openExplore(seed(), groupId = "tv")

        assertTrue(texts.toString(), texts.containsAll(listOf("TV", "Science Video", "Tech Talk")))
    }

    @Test
    fun aGuideWithoutEditionsCountsAsMissing() {
        val seed = seed()
        // The editions list is present but empty, and that alone has to make the guide count as
        // missing.
        seed.getAsJsonObject("static").getAsJsonObject("contentGuide.json").add("editions", JsonParser.parseString("[]"))

        val texts = openExplore(seed)

        assertTrue(texts.toString(), "Explore isn't available right now." in texts)
    }
}
