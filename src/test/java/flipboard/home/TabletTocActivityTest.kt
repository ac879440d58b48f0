package flipboard.home

import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** On a tablet the table of contents opens with the reader's sections from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TabletTocActivityTest.App::class, qualifiers = "sw720dp-w1280dp-h800dp")
class TabletTocActivityTest {
    /**
     * The App starts the server through this lambda; each test stops it afterwards.
     */
    class App : ServerApp({ server.start() })
    companion object { private val server = FlapServer() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun tocShowsTheReadersSections() {
        // No reader is signed in, so the table of contents shows a guest's sections.
        val toc = StartHarness.launch(TabletTocActivity.createIntent(RuntimeEnvironment.getApplication()))

        // a guest's sections: the server's default favorites
        assertTrue(StartHarness.texts(toc.window.decorView).containsAll(listOf("Technology", "Science")))
    }
}
