/*
 * Drives the magazine-creation screen under Robolectric against a local FlapServer that is started
 * once for the class. open() starts the screen the way a caller does, through
 * CreateCustomMagazineActivity.start from a throwaway host activity. It takes the intent that the
 * call handed to startActivityForResult and launches the screen from it with StartHarness. Each
 * test presses the create button, then checks the title field's error, the activity's result code
 * and extras, and the magazines that FlipboardManager's user holds.
 */
package flipboard.createMagazine

import android.app.Activity
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R

/** A reader makes a magazine; the new magazine comes back as magazine_id and is among the reader's magazines. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CreateCustomMagazineActivityTest.App::class)
class CreateCustomMagazineActivityTest {
    /**
     * The lambda reads the lazy baseUrl, so the server only starts when the application first asks
     * for its address.
     */
    class App : ServerApp({ baseUrl })
    companion object {
        // one server for the class: the app's API client keeps the base URL it was first built with
        private val baseUrl by lazy { FlapServer().start() }
    }

    /**
     * The host is a plain Activity, and only the intent that start records on it is reused; the
     * screen is never delivered its result through the host.
     */
    private fun open(type: CreateCustomMagazineActivity.MagazineType): CreateCustomMagazineActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CreateCustomMagazineActivity.start(host, type, false, "profile", 1338)
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        return StartHarness.start(CreateCustomMagazineActivity::class.java as Class<Activity>, intent) as CreateCustomMagazineActivity
    }

    @Test
    fun anEmptyTitleIsRefused() {
        val activity = open(CreateCustomMagazineActivity.MagazineType.Magazine)
        activity.findViewById<android.view.View>(R.id.create_button).performClick()
        StartHarness.settle(200)
        assertEquals(activity.getString(R.string.title_missing_error), activity.titleView.error?.toString())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aCreatedMagazineComesBackAsItsId() {
        val activity = open(CreateCustomMagazineActivity.MagazineType.Magazine)
        activity.titleView.setText("Weekend reads")
        activity.findViewById<android.view.View>(R.id.create_button).performClick()
        StartHarness.settle()

        // The id comes from the result intent and is then looked up among the user's magazines, so
        // this passes only if the created magazine was also saved locally with the typed title.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val magazineId = shadowOf(activity).resultIntent.getStringExtra("magazine_id")
        assertTrue(FlipboardManager.instance.user.magazines.any { it.remoteid == magazineId && it.title == "Weekend reads" })
        assertTrue(activity.isFinishing)
    }
}
