package flipboard.activities

import android.content.Intent
import android.webkit.WebView
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.gui.actionbar.FLToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R

/** The generic fragment host shows the fragment of the type it is started with, under the title it is given. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GenericFragmentActivityTest.App::class)
class GenericFragmentActivityTest {
    class App : ServerApp({ baseUrl })
    /**
     * A getter, not a stored value, because Robolectric builds a new application for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theLicencesPageShowsTheShippedLicences() {
        val activity = StartHarness.launch(GenericFragmentActivity.newIntent(app, "Open source licenses", 15, "settings"))
        assertEquals("Open source licenses", activity.findViewById<FLToolbar>(R.id.toolbar).title)
        val webView = activity.findViewById<android.view.ViewGroup>(R.id.generic_fragment_container).getChildAt(0) as WebView
        assertEquals("file:///android_asset/licenses.html", shadowOf(webView).lastLoadedUrl)
        // The WebView isn't rendered here, so the licence text is checked in the asset file the
        // page loads.
        val page = app.assets.open("licenses.html").bufferedReader().readText()
        assertTrue(page.contains("Apache License, Version 2.0"))
    }

    @Test
    fun withoutExtrasItFinishes() {
        // With no type or title extras there is nothing to show, and the activity finishes.
        val activity = StartHarness.launch(Intent(app, GenericFragmentActivity::class.java))
        assertTrue(activity.isFinishing)
    }

    companion object {
        // one server for the class: the app's API client keeps the base URL it was first built with
        private val baseUrl by lazy { FlapServer().start() }
    }
}
