package flipboard.activities

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.gui.GridItemView
import flipboard.gui.board.SectionEditor
import dialogs.TextEditDialog
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import android.content.DialogInterface
import com.google.gson.JsonParser
import flipboard.toolbox.usage.UsageEvent
import java.net.URL
import flipboard.service.AppPreferences
import flipboard.service.FavoriteEvent
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The signed-in reader's profile shows the name and the grid of magazines; a drag reorders them, and the order is kept.
 * Its followers count lists the followers, and its storyboards open as their sections.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ProfileActivityTest.App::class)
class ProfileActivityTest {
    class App : ServerApp({ baseUrl })
    @Before
    fun signIn() {
        UpdateAccountActivityTest.signInAsReader("reader", "flipper1")
    }

    private fun open(): ProfileActivity {
        val screen = Robolectric.buildActivity(ProfileActivity::class.java, Intent()).setup().get()
        StartHarness.settle(1500)
        return screen
    }

    private val ProfileActivity.grid get() = findViewById<ViewFlipper>(app.R.id.profile_view_flipper).getChildAt(0) as RecyclerView

    private fun ProfileActivity.titles() = grid.let { grid ->
        (0 until grid.childCount).map { (grid.getChildAt(it) as GridItemView).titleTextView.text.toString() }
    }

    private fun RecyclerView.touch(action: Int, view: View, downTime: Long, dx: Float = 0f) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
            view.left + view.width / 2f + dx, view.top + view.height / 2f, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun profileShowsTheReaderAndMagazinesAndKeepsAReorder() {
        val screen = open()
        assertEquals("Robin Reader", screen.findViewById<TextView>(app.R.id.profileHeaderName).text.toString())
        assertEquals("@reader", screen.findViewById<TextView>(app.R.id.profileHeaderUsername).text.toString())
        assertEquals(listOf("Team picks", "Weekend reads"), screen.titles())

        // the reader drags "Weekend reads" onto the first place, as ItemTouchHelper takes a drag
        val grid = screen.grid
        val first = grid.getChildAt(0)
        val second = grid.getChildAt(1)
        val helper = (0 until grid.itemDecorationCount).map { grid.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        val downTime = SystemClock.uptimeMillis()
        grid.touch(MotionEvent.ACTION_DOWN, second, downTime)
        helper.startDrag(grid.getChildViewHolder(second))
        // past the first tile's start, where ItemTouchHelper swaps them
        val distance = (first.left - second.left - 12).toFloat()
        for (step in 1..10) {
            grid.touch(MotionEvent.ACTION_MOVE, second, downTime, distance * step / 10)
            StartHarness.settle(50)
        }
        grid.touch(MotionEvent.ACTION_UP, second, downTime, distance)
        StartHarness.settle(1500)
        assertEquals(listOf("Weekend reads", "Team picks"), screen.titles())

        // the new order is the server's: signed in again, the profile shows it
        UpdateAccountActivityTest.signInAsReader("reader", "flipper1")
        assertEquals(listOf("m901", "m900"), FlipboardManager.instance.user.magazines.map { it.magazineTarget })
        assertEquals(listOf("Weekend reads", "Team picks"), open().titles())
    }

    @Test
    fun profileFollowsItsBoardRenamedThenDeleted() {
        // the reader's board, made on the server
        val remoteid = JsonParser.parseString(URL("$baseUrl/v1/flipboard/createBoard/1001?title=Hive%20notes&addSection=flipboard/topic%252Fscience").readText())
            .asJsonObject["results"].asJsonArray[0].asJsonObject["remoteid"].asString
        val profile = open()
        assertTrue(StartHarness.texts(profile.grid).contains("Hive notes"))

        // the board's screen: its title edited, then the board deleted; the profile stays open beneath
        val board = StartHarness.launch(SectionActivity.createIntent(RuntimeEnvironment.getApplication(), remoteid, "test", null, null, false, null)) as SectionActivity
        SectionEditor.showEditBoardDialog(board, board.section, true, UsageEvent.MethodEventData.overflow_menu, "test")
        StartHarness.settle()
        val edit = board.supportFragmentManager.findFragmentByTag("edit_dialog") as TextEditDialog
        edit.getEditText().setText("Swarm watch")
        (edit.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle()
        assertTrue(StartHarness.texts(profile.grid).toString(), StartHarness.texts(profile.grid).contains("Swarm watch"))

        SectionEditor.showDeleteBoardDialog(board.section, board, board.section.boardId, UsageEvent.MethodEventData.overflow_menu, "test")
        StartHarness.settle(500)
        (board.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle()
        assertFalse(StartHarness.texts(profile.grid).toString(), StartHarness.texts(profile.grid).contains("Swarm watch"))
    }

    @Test
    fun profileListsTheFollowersAndOpensAStoryboard() {
        // on Wi-Fi, where the app asks for the profile's counts (Robolectric's network is cellular)
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        val screen = open()

        // the seed's Ada and Ben follow the reader
        StartHarness.step(screen, "tap", "2 followers")
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Robin Reader", "Ada Archer", "Ben Baker"), StartHarness.texts(sheet.window!!.decorView))
        sheet.dismiss()

        // the reader's storyboard opens as its section
        StartHarness.step(screen, "tap", "1\nStoryboards")
        val storyboard = StartHarness.step(screen, "tap", "Cooler chips")
        assertTrue(StartHarness.texts(storyboard.window.decorView).contains("A smaller chip that runs cooler"))
    }

    /** A board opened from the profile shows its content guide when its title is tapped; a row opens its section. */
    @Test
    fun aBoardsTitleShowsItsGuide() {
        URL("$baseUrl/v1/flipboard/createBoard/1001?title=Night%20sky&addSection=flipboard/topic%252Fscience").readText()
        val board = StartHarness.step(open(), "tap", "Night sky")
        StartHarness.step(board, "tap", "Night sky")
        val guide = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(StartHarness.texts(guide).containsAll(listOf("On this board", "Science", "Related topics", "Space")))
        fun find(view: View): View? = if (view is TextView && view.text.toString() == "Space") view
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var row = find(guide)!!
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        StartHarness.settle()
        assertEquals("flipboard/topic%2Fspace", (StartHarness.launch(shadowOf(board).nextStartedActivity) as SectionActivity).section.remoteId)
    }

    /** The likes counted again (the count in the preferences, a FavoriteEvent on the user event bus) show in the metric bar. */
    @Test
    fun recountedLikesShowInTheMetricBar() {
        val screen = open()
        AppPreferences.prefs().edit().putInt("local_like_count", 12).apply()
        User.eventBus.post(FavoriteEvent(FlipboardManager.instance.user))
        StartHarness.settle(500)
        val metrics = StartHarness.texts(screen.findViewById(app.R.id.profile_metric_bar))
        assertTrue(metrics.toString(), metrics.contains("12\n" + screen.getString(app.R.string.metric_likes)))
    }

    companion object {
        // one server for the class: the app keeps the base URL it first read for the life of the process
        private val server = FlapServer()
        private val baseUrl by lazy { server.start() }
    }
}
