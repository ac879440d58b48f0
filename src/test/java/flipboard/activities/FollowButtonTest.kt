package flipboard.activities

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import resources.R
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import org.robolectric.annotation.Config

/**
 * Follow and unfollow with the FollowButton of the section screen's bar; the followed sections reach the
 * server in the user state. (The bar shows the button only for a section that can't be shared; a topic
 * can be by default, so the test gives the button its section as the bar does and taps its views.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = FollowButtonTest.App::class)
class FollowButtonTest {
    /**
     * The app reads its base URL through this lambda, so the server starts on the first read.
     */
    class App : ServerApp({ baseUrl })
    @Before
    fun startServer() {
        // the reader follows two sections: unfollowing below that minimum is refused
        for (id in listOf("flipboard/topic%2Ftechnology", "flipboard/topic%2Fscience")) {
            FlipboardManager.instance.user.followSection(Section(id, "topic", null, null, null, false), false, false, "test")
        }
    }

    companion object {
        // one server for the class: the app's API client keeps the base URL it was first built with
        private val baseUrl by lazy { FlapServer().start() }
    }

    private fun open(sectionId: String) = StartHarness.launch(
        SectionActivity.createIntent(RuntimeEnvironment.getApplication(), sectionId, "test", null, null, false, null))

    /**
     * Matches the raw JSON of the server's user state, so the id must appear exactly as the server
     * writes it, %2F included. uid defaults to "0", the state read while no one is signed in.
     */
    private fun serverFollows(sectionId: String, uid: String = "0") = URL("$baseUrl/v1/social/getState/$uid?type=user").readText().contains("\"remoteid\":\"$sectionId\"")

    @Test
    fun followThenUnfollowWithConfirmation() {
        // Compost has more than a page of items
        val section = "flipboard/topic%2Fcompost"
        val screen = open(section)
        val button = screen.window.decorView.findViewById<FollowButton>(R.id.package_action_bar_follow_button)
        // what the bar does for a section that can't be shared
        button.setSection((screen as SectionActivity).section)

        // The follow goes to the server; 500 ms of settling lets its reply and the notice arrive.
        button.findViewById<View>(R.id.follow_button).performClick()
        StartHarness.settle(500)
        assertTrue(StartHarness.texts(screen.window.decorView).contains("Followed: Compost"))
        assertTrue(FlipboardManager.instance.user.getSection(section) != null)
        assertTrue(serverFollows(section))

        // Cancel keeps Compost followed: the next unfollow asks again rather than refusing below the minimum
        button.findViewById<View>(R.id.following_button).performClick()
        StartHarness.settle(500)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        StartHarness.settle(500)
        button.findViewById<View>(R.id.following_button).performClick()
        StartHarness.settle(500)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val dialogTexts = StartHarness.texts(dialog.window!!.decorView)
        assertTrue(dialogTexts.toString(), dialogTexts.contains("Stop following Compost?"))
        // The positive button confirms the unfollow.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle()
        assertTrue(FlipboardManager.instance.user.getSection(section) == null)
        assertFalse(serverFollows(section))
    }

    /** A signed-in reader follows a profile with its follow button, without being asked to log in. */
    @Test
    fun aSignedInReaderFollowsAProfile() {
        UpdateAccountActivityTest.signInAsReader("reader", "flipper1")
        val section = "flipboard/user%2F2001"
        val screen = open(section) as SectionActivity
        val button = screen.window.decorView.findViewById<FollowButton>(R.id.package_action_bar_follow_button)
        button.setSection(screen.section)

        button.findViewById<View>(R.id.follow_button).performClick()
        StartHarness.settle(500)
        // Passes only if no dialog was opened at all, such as a prompt to log in.
        assertNull(ShadowDialog.getLatestDialog()?.let { StartHarness.texts(it.window!!.decorView) })
        assertTrue(StartHarness.texts(screen.window.decorView).contains("Followed: Gale Gardener"))
        // 1001 is the signed-in reader's id, so the follow is looked for in that user's state.
        assertTrue(serverFollows(section, "1001"))
    }
}
