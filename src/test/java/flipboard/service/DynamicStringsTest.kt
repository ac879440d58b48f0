package flipboard.service

import android.content.Context
import android.content.Intent
import flapserver.FlapServer
import flipboard.StartHarness
import flipboard.activities.LaunchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Job 49: the app's start fetches the dynamic strings from the server and keeps the reader's language in a cache. */
abstract class DynamicStringsTestBase {
    private val server = FlapServer()
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val cache get() = File(app.filesDir, "static/dynamicStrings.jsonen_US")

    @Before
    fun startServer() {
        app.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
            .putString("pref_key_flap_base_url_override", server.start()).commit()
    }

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
        cache.writeText("""{"welcome_title":"Welc""")
        start()
        assertEquals("Welcome to your Flipboard", FlipboardManager.instance.getDynamicStrings()!!["welcome_title"])
        assertTrue(cache.readText().endsWith("Flipboard\"}"))
    }
}
