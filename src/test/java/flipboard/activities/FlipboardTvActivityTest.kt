package flipboard.activities

import android.content.Intent
import flapserver.FlapServer
import flipboard.StartHarness
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 12: Flipboard TV shows the content guide's TV group from the server as rows of sections. */
@RunWith(RobolectricTestRunner::class)
class FlipboardTvActivityTest {
    private val server = FlapServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun tvHomeShowsTheTvSections() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", server.start())
            .putLong("first_launch_time", 1L)
            .commit()

        val tv = StartHarness.launch(Intent(app, FlipboardTvActivity::class.java))

        val texts = StartHarness.texts(tv.window.decorView)
        // the section with a brick in the grid row, the publisher in the row below
        assertTrue(texts.toString(), texts == listOf("Science Video", "Tech Talk"))
    }
}
