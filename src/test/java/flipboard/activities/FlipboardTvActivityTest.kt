package flipboard.activities

import android.content.Intent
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

/** Flipboard TV shows the content guide's TV group from the server as rows of sections. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlipboardTvActivityTest.App::class)
class FlipboardTvActivityTest {
    /**
     * The lambda starts the server when the app reads the URL, and stopServer stops it after each
     * test.
     */
    class App : ServerApp({ server.start() })
    companion object { private val server = FlapServer() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun tvHomeShowsTheTvSections() {
        val app = RuntimeEnvironment.getApplication()

        val tv = StartHarness.launch(Intent(app, FlipboardTvActivity::class.java))

        val texts = StartHarness.texts(tv.window.decorView)
        // the section with a brick in the grid row, the publisher in the row below
        assertTrue(texts.toString(), texts == listOf("Science Video", "Tech Talk"))
    }
}
