/*
 * Launches the science topic section under tablet qualifiers (720dp smallest width, 1280 by 800)
 * against a default FlapServer. It checks that a seeded story title appears somewhere in the
 * window's text. The App's block starts the server and stopServer stops it after each test.
 */
package flipboard.activities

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

/** On a tablet the section screen flips pages of the section's items. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SectionFlipTest.App::class, qualifiers = "sw720dp-w1280dp-h800dp")
class SectionFlipTest {
    class App : ServerApp({ server.start() })
    companion object { private val server = FlapServer() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun sectionPagesShowItsItems() {
        val screen = StartHarness.launch(SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            "flipboard/topic%2Fscience", "test", null, null, false, null))

        val texts = StartHarness.texts(screen.window.decorView)
        // The whole text list is the failure message, so a failing run shows what was on screen.
        assertTrue(texts.toString(), texts.contains("Bees count, and now we know how"))
    }
}
