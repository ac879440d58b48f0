package flipboard.activities

import flapserver.FlapServer
import flipboard.StartHarness
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 8: on a tablet the section screen flips pages of the section's items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp")
class SectionFlipTest {
    private val server = FlapServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun sectionPagesShowItsItems() {
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", server.start())
            .putLong("first_launch_time", 1L)
            .commit()

        val screen = StartHarness.launch(SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            "flipboard/topic%2Fscience", "test", null, null, false, null))

        val texts = StartHarness.texts(screen.window.decorView)
        assertTrue(texts.toString(), texts.contains("Bees count, and now we know how"))
    }
}
