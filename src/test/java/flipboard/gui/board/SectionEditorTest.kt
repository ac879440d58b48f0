/*
 * Tests SectionEditor's board dialogs on a SectionActivity. One FlapServer serves the class and is
 * stopped after all tests. Boards are created and read straight through the server's HTTP
 * endpoints with URL.readText, so the checks see the server's stored JSON rather than the app's
 * copy. The first test edits board b1 through the TextEditDialog tagged "edit_dialog" and then
 * deletes it through the confirmation's positive button. The second stops the server during a
 * delete, then checks the error toast and that the "delete_board_loading" fragment has been
 * removed.
 */
package flipboard.gui.board

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import dialogs.TextEditDialog
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.io.SectionRequests
import flipboard.toolbox.usage.UsageEvent
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import resources.R
import java.net.URL
import org.robolectric.annotation.Config

/** A board's title edited from its section screen (140 characters or more refused), then the board deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SectionEditorTest.App::class)
class SectionEditorTest {
    class App : ServerApp({ baseUrl })

    // one server for the class: the app keeps its API client, and so the server's address, for the life of its process
    companion object {
        // Kept as a field so the tests can stop it and start it again on a given port.
        private val server = FlapServer()
        private val baseUrl by lazy { server.start() }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun editTitleThenDeleteBoard() {
        // The address of the running server, which the lazy baseUrl started when App first asked
        // for it.
        val baseUrl = server.baseUrl()
        // the guest's board, made on the server
        URL("$baseUrl/v1/flipboard/createBoard/0?title=Mine&addSection=flipboard/topic%252Fscience").readText()
        // A lambda, so each call fetches the board list again.
        val boards = { URL("$baseUrl/v1/flipboard/boards/0").readText() }

        val screen = StartHarness.launch(SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            "auth/flipboard/board%2Fb1", "test", null, null, false, null)) as SectionActivity
        assertTrue("A comet comes back early" in StartHarness.texts(screen.window.decorView))

        SectionEditor.showEditBoardDialog(screen, screen.section, true, UsageEvent.MethodEventData.overflow_menu, "test")
        StartHarness.settle()
        val edit = screen.supportFragmentManager.findFragmentByTag("edit_dialog") as TextEditDialog
        val ok = (edit.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        // The dialog stays added and the server still holds "Mine", so 140 characters are already
        // refused.
        edit.getEditText().setText("x".repeat(140))
        ok.performClick()
        StartHarness.settle(1000)
        assertTrue(edit.isAdded)
        assertTrue(boards().contains("\"title\":\"Mine\""))

        // The same dialog and OK button are used again for a title that is accepted.
        edit.getEditText().setText("Weekend reading")
        ok.performClick()
        StartHarness.settle()
        assertTrue(boards().contains("\"title\":\"Weekend reading\""))

        SectionEditor.showDeleteBoardDialog(screen.section, screen as FlipboardActivity, screen.section.boardId, UsageEvent.MethodEventData.overflow_menu, "test")
        StartHarness.settle(500)
        // Takes the last DialogFragment added, which is the confirmation just shown.
        val confirm = screen.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle()
        assertFalse(boards().contains("\"boardId\":\"b1\""))
    }

    /** A favorited board whose removal from the favorites fails: the error shows and the loading dialog goes away. */
    @Test
    fun deletingAFavoritedBoardWhenTheServerIsDownShowsTheErrorAndDropsTheLoading() {
        val created = URL("$baseUrl/v1/flipboard/createBoard/0?title=Kept&addSection=flipboard/topic%252Fscience").readText()
        // This board's id is not fixed in advance, so it is read from the server's JSON response.
        val boardId = Regex("\"boardId\":\"(\\w+)\"").find(created)!!.groupValues[1]
        val screen = StartHarness.launch(SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            "auth/flipboard/board%2F$boardId", "test", null, null, false, null)) as SectionActivity
        // Makes the board a favorite first, so the delete also has to remove it from the
        // favorites.
        SectionRequests.addSection(screen.section, "test").blockingFirst()
        assertTrue(SectionRequests.isFavorite(screen.section))

        // the server goes down while the board is deleted, and comes back after
        val port = URL(baseUrl).port
        // The port is kept so the server can come back on the address the app's client still
        // holds.
        server.stop()
        SectionEditor.showDeleteBoardDialog(screen.section, screen as FlipboardActivity, screen.section.boardId, UsageEvent.MethodEventData.overflow_menu, "test")
        StartHarness.settle(500)
        val confirm = screen.supportFragmentManager.findFragmentByTag("delete_board") as DialogFragment
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle(1500)
        // Restarted only after the failed delete has settled and before the assertions.
        server.start(port)
        assertEquals(screen.getString(R.string.delete_magazine_error), ShadowToast.getTextOfLatestToast())
        // A null lookup shows the loading dialog was taken down after the failure.
        assertNull(screen.supportFragmentManager.findFragmentByTag("delete_board_loading"))
    }
}
