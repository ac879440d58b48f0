/*
 * Checks the blocked-users screen against the local replacement server: the rows it shows, each
 * row's block button and the unblocking sent to the server. Each test starts from a reset user,
 * opens the screen and waits for the server's answer before it reads any rows. One server, started
 * lazily on first use, serves the whole class.
 */
package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The blocked users come from the server replacement; the ones unticked are unblocked when the screen closes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ManageBlockedUsersActivityTest.App::class)
class ManageBlockedUsersActivityTest {
    class App : ServerApp({ baseUrl })
    companion object {
        // one server for the class: the app keeps the base URL it first read for the life of the process
        private val baseUrl by lazy { FlapServer().start() }
    }

    /**
     * Resets the user before each test, so a test that does not sign in runs as the guest.
     */
    @Before
    fun pointAtServer() {
        FlipboardManager.instance.resetUser()
    }

    /**
     * Setup runs create, start and resume; the 1.5 s settle lets the server's list arrive and its
     * rows be laid out before they are read.
     */
    private fun open(): ActivityController<ManageBlockedUsersActivity> {
        val controller = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java, Intent()).setup()
        StartHarness.settle(1500)
        return controller
    }

    /**
     * Reads the names of the rows currently attached as children of the RecyclerView, in their
     * on-screen order.
     */
    private fun names(activity: ManageBlockedUsersActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(app.R.id.manage_blocked_users_recyclerview)
        return (0 until list.childCount).map { (list.getChildAt(it) as ViewGroup).findViewById<TextView>(app.R.id.mute_list_item_name).text.toString() }
    }

    @Test
    fun untickedUserIsUnblockedOnTheServerWhenTheScreenCloses() {
        // Signs in as user 1001, so the screen asks the server for that user's blocked list.
        FlipboardManager.instance.loginUser(UserInfo().apply { userid = "1001"; success = true })
        val controller = open()
        val activity = controller.get()
        assertEquals(listOf("Sam Spammer", "Terry Troll"), names(activity))

        val list = activity.findViewById<RecyclerView>(app.R.id.manage_blocked_users_recyclerview)
        assertEquals("Unblock", list.getChildAt(0).findViewById<Button>(app.R.id.mute_list_item_mute).text.toString())
        list.getChildAt(0).findViewById<Button>(app.R.id.mute_list_item_mute).performClick()
        assertEquals("Block", list.getChildAt(0).findViewById<Button>(app.R.id.mute_list_item_mute).text.toString())
        // Finishing and then pausing is the path on which the unblock reaches the server; the
        // settle gives the request time to land, so the screen opened again shows what the server
        // now holds.
        activity.finish()
        controller.pause()
        StartHarness.settle(1500)

        assertEquals(listOf("Terry Troll"), names(open().get()))
    }

    @Test
    fun guestWithNoBlockedUsersSeesTheEmptyMessage() {
        val activity = open().get()
        assertTrue(names(activity).isEmpty())
        // With no rows, the empty message is looked for among every text in the window.
        assertTrue("You haven't blocked anyone" in StartHarness.texts(activity.window.decorView))
    }
}
