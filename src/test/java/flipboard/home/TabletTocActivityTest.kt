package flipboard.home

import flapserver.FlapServer
import flipboard.StartHarness
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 4: on a tablet the table of contents opens with the reader's sections from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp")
class TabletTocActivityTest {
    private val server = FlapServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun tocShowsTheReadersSections() {
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", server.start())
            .putLong("first_launch_time", 1L)
            .commit()

        val toc = StartHarness.launch(TabletTocActivity.createIntent(RuntimeEnvironment.getApplication()))

        // a guest's sections: the server's default favorites
        assertTrue(StartHarness.texts(toc.window.decorView).containsAll(listOf("Technology", "Science")))
    }
}
