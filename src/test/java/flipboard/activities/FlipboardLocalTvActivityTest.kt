package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.widget.Spinner
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.annotation.Config

/** Local TV lists the server's local stations; the station picked is saved and opens next time. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlipboardLocalTvActivityTest.App::class)
class FlipboardLocalTvActivityTest {
    /**
     * The lambda starts the server when the app reads the URL, and stopServer stops it after each
     * test.
     */
    class App : ServerApp({ server.start() })
    companion object { private val server = FlapServer() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun pickedLocationIsSavedAndReadBack() {
        // the spinner tells its listener of a selection as Android does, with the selected view (on its next layout)
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val app = RuntimeEnvironment.getApplication()

        val tv = StartHarness.launch(Intent(app, FlipboardLocalTvActivity::class.java))
        val spinner = tv.findViewById<Spinner>(R.id.local_tv_spinner)
        assertEquals(listOf("Bay Area", "New York"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals(0, spinner.selectedItemPosition)
        assertTrue(StartHarness.texts(tv.window.decorView).toString(), "A smaller chip that runs cooler" in StartHarness.texts(tv.window.decorView))

        // The listener is told on the spinner's next layout, which the settle below lets happen.
        spinner.setSelection(1)
        // Picking a station restarts the screen; the next started activity is that restart.
        StartHarness.settle(500)

        // the screen opens again on the picked station, and the one before closes
        val again = StartHarness.launch(shadowOf(tv).nextStartedActivity)
        // The old screen is finishing only once 400 ms of the main looper's delayed tasks have
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(tv.isFinishing)
        assertEquals(1, again.findViewById<Spinner>(R.id.local_tv_spinner).selectedItemPosition)
        assertTrue(StartHarness.texts(again.window.decorView).toString(), "Three days on slow trains" in StartHarness.texts(again.window.decorView))
    }
}
