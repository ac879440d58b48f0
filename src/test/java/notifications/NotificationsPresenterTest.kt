package notifications

import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.globalSharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import resources.R
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.annotation.Config

/** The notifications page of the home screen lists the user's notifications from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = NotificationsPresenterTest.App::class)
class NotificationsPresenterTest {
    class App : ServerApp({ "http://127.0.0.1:$port" })
    private lateinit var server: FlapServer

    @After
    fun stopServer() = server.stop()

    // The app keeps its server clients for the life of the process: each test's server takes the port it was given.
    companion object {
        // Opening port 0 lets the system pick a free port. The socket is closed at once, and only
        // its number is kept for every test's server.
        private val port = ServerSocket(0).use { it.localPort }
    }

    private fun seed(): JsonObject = JsonParser.parseString(Files.readString(Path.of("stubs/flapserver/seed.json"))).asJsonObject

    private fun openNotifications(seed: JsonObject, newestRead: Long = 0L): View {
        server = FlapServer(seed)
        val app = RuntimeEnvironment.getApplication()
        server.start(port)
        // the app's own preferences, which it keeps for the life of the process
        globalSharedPrefs.edit().putLong("newestReadNotificationTimestamp", newestRead).commit()
        val intent = HomeCarouselActivity.createIntentWithAction(app, "startup", HomeCarouselActivity.Action.ThirdPageTarget())
        return StartHarness.launch(intent).window.decorView
    }

    private fun rows(root: View): List<View> {
        val found = ArrayList<View>()
        fun walk(view: View) {
            // A row is the parent of its indicator dot, and rows come in the depth-first order of
            // the view tree.
            if (view.id == R.id.notificationIndicatorView) found.add(view.parent as View)
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
        return found
    }

    @Test
    fun newNotificationsAreListedFirstWithTheNewDot() {
        // the follow is newer than the newest notification seen before; the like and the comment are not
        val root = openNotifications(seed(), newestRead = 1700025000L)

        val texts = StartHarness.texts(root)
        val newAt = texts.indexOf("New")
        val earlierAt = texts.indexOf("Earlier")
        assertTrue(texts.toString(), newAt >= 0 && earlierAt > newAt)
        assertTrue(texts.subList(newAt, earlierAt).any { it.startsWith("Mia Reader followed you") })
        assertTrue(texts.subList(earlierAt, texts.size).any { it.startsWith("Sam Flipper liked your flip") })
        val dots = rows(root).map { row -> row.findViewById<View>(R.id.notificationIndicatorView).visibility }
        // The follow row's dot is shown; the two older rows keep theirs invisible, not gone.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), dots)
        // the unread count on the tab
        assertTrue("1" in texts)
    }

    @Test
    fun aFailedLoadShowsTheNetworkErrorRow() {
        val seed = seed()
        val sections = seed.getAsJsonArray("sections")
        // Without the notifications section, the server answers the feed with its error object.
        // The seed must hold such a section, since an index of -1 makes remove throw.
        sections.remove(sections.indexOfFirst { it.asJsonObject["remoteid"].asString.contains("notifications") })

        val texts = StartHarness.texts(openNotifications(seed))

        assertTrue(texts.toString(), "Couldn't connect. Check your network and try again." in texts)
    }
}
