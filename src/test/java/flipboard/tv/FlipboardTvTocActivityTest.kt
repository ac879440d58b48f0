package flipboard.tv

import android.content.Intent
import flapserver.FlapServer
import flipboard.StartHarness
import flipboard.activities.UpdateAccountActivityTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 12: Flipboard TV's table of contents shows the reader's TV sections from the server, and only those. */
@RunWith(RobolectricTestRunner::class)
class FlipboardTvTocActivityTest {
    private val server = FlapServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun tocShowsTheReadersTvSections() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", server.start())
            .putLong("first_launch_time", 1L)
            .commit()
        UpdateAccountActivityTest.signInAsReader()

        val toc = StartHarness.launch(Intent(app, FlipboardTvTocActivity::class.java).putExtra("extra_nav_from", "test"))

        // the reader's home holds Technology, Travel and Science Videos: the video section is the TV one
        assertEquals(listOf("Science Videos"), StartHarness.texts(toc.window.decorView))
    }
}
