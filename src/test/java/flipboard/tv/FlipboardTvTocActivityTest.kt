package flipboard.tv

import android.content.Intent
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.UpdateAccountActivityTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Flipboard TV's table of contents shows the reader's TV sections from the server, and only those. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlipboardTvTocActivityTest.App::class)
class FlipboardTvTocActivityTest {
    class App : ServerApp({ server.start() })
    companion object { private val server = FlapServer() }

    /**
     * Ends the server after each test; the lambda given to App starts it.
     */
    @After
    fun stopServer() = server.stop()

    @Test
    fun tocShowsTheReadersTvSections() {
        val app = RuntimeEnvironment.getApplication()
        UpdateAccountActivityTest.signInAsReader()

        val toc = StartHarness.launch(Intent(app, FlipboardTvTocActivity::class.java).putExtra("extra_nav_from", "test"))

        // the reader's home holds Technology, Travel and Science Videos: the video section is the TV one
        assertEquals(listOf("Science Videos"), StartHarness.texts(toc.window.decorView))
    }
}
