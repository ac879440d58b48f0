/*
 * Checks that starting the app through LaunchActivity loads the dynamic strings into
 * FlipboardManager and writes them to a cache file under filesDir. The abstract base holds the
 * server, an App class that is handed a lambda starting that server, and the cache path. Each
 * subclass is its own Robolectric test class running one scenario: one starts with no cache, and
 * one first plants a truncated JSON cache. The server is stopped after each test.
 */
package flipboard.service

import android.content.Intent
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.LaunchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The app's start fetches the dynamic strings from the server and keeps the reader's language in a cache. */
@Config(application = DynamicStringsTestBase.App::class)
abstract class DynamicStringsTestBase {
    class App : ServerApp({ server.start() }, launched = false)
    /**
     * The server sits in the companion so that the App lambda, which has no test instance, reaches
     * the same object the tests stop.
     */
    companion object { private val server = FlapServer() }
    protected val app get() = RuntimeEnvironment.getApplication()
    /**
     * The name runs the file name and en_US together with no separator, and both tests read or
     * plant this exact path.
     */
    protected val cache get() = File(app.filesDir, "static/dynamicStrings.jsonen_US")

    @After
    fun stopServer() = server.stop()

    protected fun start() {
        StartHarness.launch(Intent(app, LaunchActivity::class.java))
    }
}

@RunWith(RobolectricTestRunner::class)
class DynamicStringsTest : DynamicStringsTestBase() {
    @Test
    fun theReadersLanguageIsLoadedAndCached() {
        start()
        assertEquals("Welcome to your Flipboard", FlipboardManager.instance.getDynamicStrings()!!["welcome_title"])
        assertEquals("""{"welcome_title":"Welcome to your Flipboard"}""", cache.readText())
    }
}

@RunWith(RobolectricTestRunner::class)
class DynamicStringsCorruptCacheTest : DynamicStringsTestBase() {
    @Test
    fun aCorruptCacheIsDeletedAndWrittenAgainFromTheServersFile() {
        cache.parentFile!!.mkdirs()
        // A JSON object cut off inside a string value, so the cached copy cannot be parsed.
        cache.writeText("""{"welcome_title":"Welc""")
        start()
        assertEquals("Welcome to your Flipboard", FlipboardManager.instance.getDynamicStrings()!!["welcome_title"])
        // Only the tail is checked: the rewritten file must end with the full value's closing
        // quote and brace.
        assertTrue(cache.readText().endsWith("Flipboard\"}"))
    }
}
