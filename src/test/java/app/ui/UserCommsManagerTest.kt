/*
 * Opens the home screen on a local server before each test, shows user messages by id through
 * UserCommsManager and checks what appears. UserCommsManagerTest expects a dialog and a
 * full-screen edu activity. UserCommsNotShownTest expects that a dialog without a title and a
 * snackbar without an anchor or a title show nothing and log an error instead.
 */
package app.ui

import android.widget.TextView
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.EduFullScreenActivity
import flipboard.gui.board.HomeCarouselActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import resources.R

/**
 * The messages for the user come from the server and show over the home screen. The app's API client
 * lives as long as the process, so each case is a test class of its own.
 */
@Config(application = UserCommsTestBase.App::class)
abstract class UserCommsTestBase {
    /**
     * Starts the server as the app starts, so the app's first requests reach it.
     */
    class App : ServerApp({ server.start() })
    /**
     * One server for the whole process, stopped after each test.
     */
    companion object { private val server = FlapServer() }
    protected lateinit var home: HomeCarouselActivity

    @Before
    fun openHome() {
        home = StartHarness.launch(HomeCarouselActivity.createIntentWithAction(RuntimeEnvironment.getApplication(), "startup")) as HomeCarouselActivity
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Shows the message with the home's content view as its anchor, then waits for its fetch and
     * display.
     */
    protected fun show(id: String) {
        UserCommsManager.showUserCommById(home, id, home.contentView2)
        StartHarness.settle(1500)
    }

}

@RunWith(RobolectricTestRunner::class)
class UserCommsManagerTest : UserCommsTestBase() {
    @Test
    fun aDialogAndAFullScreenEduFromTheServerAreShown() {
        show("welcome_dialog")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Follow topics to fill your home with stories.", dialog.findViewById<TextView>(android.R.id.message).text.toString())

        show("personalize_for_you")
        // The edu is started as an activity, so the intent home started next is launched to read
        // its views.
        val edu = StartHarness.launch(shadowOf(home).nextStartedActivity, 0)
        assertTrue(edu is EduFullScreenActivity)
        assertEquals("Make For You yours", edu.findViewById<TextView>(R.id.edu_title).text.toString())
        assertEquals("Personalize", edu.findViewById<TextView>(R.id.edu_action_button).text.toString())
    }

}

@RunWith(RobolectricTestRunner::class)
class UserCommsNotShownTest : UserCommsTestBase() {
    @Test
    fun aDialogWithoutTitleAndAnEmptySnackbarAreLoggedNotShown() {
        // Both ids are shown before anything is checked, so the log must hold an entry for each.
        show("untitled_dialog")
        show("like_feedback_snackbar")
        // No dialog was shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog())
        // Keeps the messages of the throwables logged under that tag and drops entries without
        // one.
        val logged = ShadowLog.getLogsForTag("Crashlytics").mapNotNull { it.throwable?.message }
        assertTrue(logged.contains("Tried to show a dialog without a title: untitled_dialog"))
        assertTrue(logged.contains("Tried to show a snackbar without an anchor view or a title: like_feedback_snackbar"))
    }
}
