/*
 * Tests the tile grid of the tablet table of contents against a local test server on a
 * large-tablet configuration. Three recursive helpers search the activity's view tree. tiles lists
 * each SectionTileView's section title in tree order, tile finds one tile by title, and button
 * finds a TextView by its exact text. The test presses the sort and filter buttons and compares
 * the tile titles after each press. It then follows Technology, long-presses its tile, confirms
 * the dialog, and expects only Science to remain.
 */
package flipboard.home

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tile.SectionTileView

/** The tile grid of the tablet's table of contents: its filters, its sort and unfollow. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TocTilesTest.App::class, qualifiers = "sw720dp-w1280dp-h800dp")
class TocTilesTest {
    class App : ServerApp({ server.start() })
    companion object { private val server = FlapServer() }

    @After
    fun stopServer() = server.stop()

    /**
     * Tree order stands in for display order, so a sort shows up as a reordered list; the !! make
     * a tile without a section or title fail the test.
     */
    private fun tiles(view: View): List<String> = when (view) {
        is SectionTileView -> listOf(view.section!!.title!!)
        is ViewGroup -> (0 until view.childCount).flatMap { tiles(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first tile, depth first, whose section title equals the given one, or null.
     */
    private fun tile(view: View, title: String): SectionTileView? = when (view) {
        is SectionTileView -> view.takeIf { it.section?.title == title }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { tile(view.getChildAt(it), title) }
        else -> null
    }

    /**
     * Matches any TextView, not only buttons, on its whole text; the first match depth first wins.
     */
    private fun button(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun tilesAreFilteredSortedAndUnfollowed() {
        val toc = StartHarness.launch(TabletTocActivity.createIntent(RuntimeEnvironment.getApplication()))
        val root = toc.window.decorView
        // Each press settles for 300 ms before the grid is read again.
        fun press(text: String) {
            button(root, text)!!.performClick()
            StartHarness.settle(300)
        }
        assertEquals(listOf("Technology", "Science"), tiles(root))

        // A–Z turns the server's order (Technology, Science) into Science, Technology. Magazines
        // leaves no tiles. Topics brings both back, still in A–Z order.
        press("A–Z")
        assertEquals(listOf("Science", "Technology"), tiles(root))
        press("Magazines")
        assertEquals(emptyList<String>(), tiles(root))
        press("Topics")
        assertEquals(listOf("Science", "Technology"), tiles(root))

        // the reader follows Technology; a long press on its tile unfollows it
        val user = FlipboardManager.instance.user
        user.followSection(user.getSectionById("flipboard/topic%2Ftechnology"), false, false, "test")
        tile(root, "Technology")!!.performLongClick()
        StartHarness.settle(300)
        // The cast requires the latest dialog to be an AppCompat AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(StartHarness.texts(dialog.window!!.decorView).contains("Unfollow Technology? It leaves your table of contents."))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle(300)
        // After the positive button, only Science is left.
        assertEquals(listOf("Science"), tiles(root))
    }
}
