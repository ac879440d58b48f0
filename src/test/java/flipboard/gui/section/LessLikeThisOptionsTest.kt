package flipboard.gui.section

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ui.SectionActions
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.SectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import resources.R
import java.net.URL
import org.robolectric.annotation.Config

/** Less like this, from the item menu of an item of the section screen, mutes its source, and the undo takes it back; the menu's Like and Unlike. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LessLikeThisOptionsTest.App::class)
class LessLikeThisOptionsTest {
    class App : ServerApp({ baseUrl })
    companion object {
        // Kept in the companion so tests can also call baseUrl() and lessLikeThis() on it.
        private val server = FlapServer()
        // one server for the class's tests: the API client keeps the address it was first built with
        private val baseUrl by lazy { server.start() }
    }

    @Test
    fun muteSourceThenUndo() {
        // The App has already started the server through the lazy baseUrl; this reads its address.
        val baseUrl = server.baseUrl()
        flipboard.activities.UpdateAccountActivityTest.signInAsReader()
        // A lambda, so each call fetches reader 1001's state again and looks for the quoted
        // domain.
        val muted = { URL("$baseUrl/v1/social/getState/1001?type=user").readText().contains("\"news.example\"") }
        val screen = StartHarness.launch(SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            "flipboard/topic%2Fsoftware", "test", null, null, false, null)) as SectionActivity
        // first() throws if the section's feed lacks tech-3.
        val item = screen.section.items.first { it.id == "tech-3" }

        // the item's options button opens the item menu, whose "Less like this" opens the sheet
        var row = find(screen.window.decorView) { it is TextView && it.text.toString() == item.title }!!
        // Climbs from the title text to the row that holds the options button.
        while (row.findViewById<View>(R.id.item_footer_options) == null) row = row.parent as View
        row.findViewById<View>(R.id.item_footer_options).performClick()
        StartHarness.settle(500)
        assertTrue(StartHarness.texts(ShadowDialog.getLatestDialog().window!!.decorView).containsAll(listOf("Less like this", "Report")))
        find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text.toString() == "Less like this" }!!
            .let { generateSequence(it) { v -> v.parent as? View }.first(View::hasOnClickListeners).performClick() }
        StartHarness.settle(500)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue("Mute news.example" in StartHarness.texts(sheet))
        // Selects the sheet's option; Done then submits it.
        sheet.findViewById<android.view.View>(R.id.topic_select).performClick()
        sheet.findViewById<android.view.View>(R.id.bottom_sheet_done_button).performClick()
        StartHarness.settle()
        assertTrue(muted())
        // Done's less like this of the item's link reaches the server, which keeps it
        assertTrue("url:https://news.example/tech/editors" in server.lessLikeThis("1001"))

        // After Done, the latest dialog is the undo confirmation.
        val undo = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("news.example is muted" in StartHarness.texts(undo.window!!.decorView))
        // The positive button undoes the mute, so the server's state no longer lists the domain.
        undo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle()
        assertFalse(muted())

        // SectionActions.openItemOptions (no view of the tree calls it yet) opens the same item menu
        SectionActions(screen, null, screen.section, null, null, null, row, null, "test", null).openItemOptions(item, row)
        assertTrue("Less like this" in StartHarness.texts(ShadowDialog.getLatestDialog().window!!.decorView))

        // the menu's Like, then Unlike, reach the server, which counts the reader's like; the menu follows
        val activity = { URL("$baseUrl/v1/social/activity/1001?oid=flipboard-tech-3").readText() }
        // Clicks the labelled menu row, then reopens the item menu so the next check sees its
        // updated labels.
        val tap = { label: String ->
            find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text.toString() == label }!!
                .let { generateSequence(it) { v -> v.parent as? View }.first(View::hasOnClickListeners).performClick() }
            StartHarness.settle()
            row.findViewById<View>(R.id.item_footer_options).performClick()
            StartHarness.settle(500)
        }
        tap("Like")
        // Each activity() call is a separate request to the server.
        assertTrue("\"likeCount\":1" in activity() && "\"type\":\"like\",\"service\":\"flipboard\",\"userid\":\"1001\"" in activity())
        tap("Unlike")
        assertTrue("\"likeCount\":0" in activity())
        // After Unlike, the reopened menu offers Like again.
        assertTrue("Like" in StartHarness.texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun muteSourceHidesItsStoriesInBothForms() {
        // Another reader, whose magazine m950 holds stories from news.example.
        flipboard.activities.UpdateAccountActivityTest.signInAsReader("gardener", "soil1234")
        val open = { StartHarness.launch(SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/magazine%2Fm950", "test", null, null, false, null)) as SectionActivity }
        // Settings > Display mode > Flipping: the owner's magazine flips; a story's screen mutes its source ("Less like this")
        app.experiments.NglExperiment.setNglToggle(false)
        var screen = open()
        // A SectionPage in the tree shows the flipping form is in use.
        assertTrue(find(screen.window.decorView) { it is SectionPage } != null)
        // The !! fails if a news.example item has no title.
        val titles = screen.section.items.filter { it.sourceDomain == "news.example" }.map { it.title!! }
        // Only these titles or the "Item hidden" placeholder, in screen order; everything else on
        // screen is dropped.
        val shown = { StartHarness.texts(screen.window.decorView).filter { it in titles || it == "Item hidden" } }
        // Tapping the first story opens its detail screen, whose toolbar has the mute item.
        val detail = StartHarness.step(screen, "tap", titles[0])
        detail.findViewById<flipboard.gui.actionbar.FLToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_item_mute, 0)
        StartHarness.settle(500)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue("Mute news.example" in StartHarness.texts(sheet))
        sheet.findViewById<View>(R.id.topic_select).performClick()
        sheet.findViewById<View>(R.id.bottom_sheet_done_button).performClick()
        StartHarness.settle()
        // the page's stories of the source read "Item hidden", and the confirmation's Undo brings them back
        assertEquals(titles.map { "Item hidden" }, shown())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle()
        assertEquals(titles, shown())

        // Scrolling: "Mute news.example" of a story's item menu does the same
        app.experiments.NglExperiment.setNglToggle(true)
        // A new screen, opened after the toggle is set.
        screen = open()
        var row = find(screen.window.decorView) { it is TextView && it.text.toString() == titles[0] }!!
        while (row.findViewById<View>(R.id.item_footer_options) == null) row = row.parent as View
        row.findViewById<View>(R.id.item_footer_options).performClick()
        StartHarness.settle(500)
        find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text.toString() == "Mute news.example" }!!
            .let { generateSequence(it) { v -> v.parent as? View }.first(View::hasOnClickListeners).performClick() }
        StartHarness.settle()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("You will no longer see stories from news.example." in StartHarness.texts(confirm.window!!.decorView))
        // Here the stories are hidden as soon as the menu's mute is tapped, while the confirmation
        // is still open.
        assertEquals(titles.map { "Item hidden" }, shown())
        // The positive button is the confirmation's Undo.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle()
        assertEquals(titles, shown())
    }

    private fun find(view: View, predicate: (View) -> Boolean): View? = when {
        predicate(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), predicate) }
        else -> null
    }
}
