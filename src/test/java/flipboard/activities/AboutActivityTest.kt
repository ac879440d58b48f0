/*
 * Opens AboutActivity through Robolectric and checks its text rows and the intents its rows start.
 * After each test, AppConfig's static current field is reset by reflection to a new
 * AppConfigSetting, because the config outlives a single test in the process. The last test runs
 * under AppStart.StartApp, which points the app's settings at the local servers before onCreate.
 * It also refreshes AppConfig before opening the screen, so the rows have addresses.
 */
package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import flipboard.AppStart
import flipboard.service.AppConfig
import flipboard.service.AppConfigSetting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R

/** The About screen shows the app's version, edition, store and build; its rows open the pages of the server's config. */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    // the app keeps its config for the life of the process: each test starts from the defaults
    @After
    fun forgetTheConfig() = AppConfig::class.java.getDeclaredField("current").run { isAccessible = true; set(null, AppConfigSetting()) }

    private fun open(): AboutActivity {
        // setup() runs create through visible, and idling the main looper afterwards runs the work
        // the screen posted while starting.
        val activity = Robolectric.buildActivity(AboutActivity::class.java, Intent()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun AboutActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theScreenShowsItsTexts() {
        val activity = open()
        assertEquals("Version: 4.2.103", activity.text(R.id.version))
        assertEquals(activity.getString(R.string.edition), activity.text(R.id.edition))
        assertTrue(activity.text(R.id.store_id).endsWith(", store"))
        assertFalse(activity.text(R.id.build_id).isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.terms_of_use).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.play_services_version_code).visibility)
    }

    @Test
    fun withoutAConfiguredAddressTermsOfUseOpensNothing() {
        val activity = open()
        activity.findViewById<View>(R.id.terms_of_use).performClick()
        // With the default config, tapping the row starts no activity, so the queue returns null.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    @Config(application = AppStart.StartApp::class)
    fun eachRowOpensThePageOfTheServersConfig() {
        // blockingLast waits for the refresh to finish, so the config is in place before the
        // screen reads it.
        AppConfig.refresh().blockingLast()
        val activity = open()
        for ((row, url) in listOf(R.id.terms_of_use to "https://about.flipboard.com/terms/",
                R.id.privacy_policy to "https://about.flipboard.com/privacy/", R.id.help to "https://about.flipboard.com/help/")) {
            activity.findViewById<View>(row).performClick()
            // nextStartedActivity takes each intent off Robolectric's queue, so each pass of the
            // loop reads the intent its own click started.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }
}
