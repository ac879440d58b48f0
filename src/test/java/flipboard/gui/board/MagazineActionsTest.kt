/*
 * Exercises MagazineActions against one FlapServer for the class. Each test starts on the home
 * carousel, creates a public magazine through the content API and saves it into the local user, so
 * the menus treat it as the reader's own. Edits go through the real UI: the edit sheet, the
 * TextEditDialog tagged "edit_dialog", the privacy switch and the "delete_magazine_dialog"
 * confirmation. Results are checked on the server, by listing magazines again, and in
 * FlipboardManager's user. The helpers find views in dialog and popup trees by text or type and
 * climb to a clickable ancestor. StartHarness.settle gives the requests time to finish before each
 * check.
 */
package flipboard.gui.board

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.UpdateAccountActivityTest
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast
import resources.R

/** The magazine menu of a reader's own magazine edits it on the server: title, privacy, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MagazineActionsTest.App::class)
class MagazineActionsTest {
    class App : ServerApp({ baseUrl })
    private lateinit var activity: FlipboardActivity
    private lateinit var magazine: Magazine
    private lateinit var section: Section

    @Before
    fun openHomeWithAMagazine() {
        // The home carousel is a FlipboardActivity but not a SectionActivity, so openMenuItem uses
        // showSectionMenu unless a test replaces activity with a section screen.
        activity = StartHarness.launch(HomeCarouselActivity.createIntentWithAction(RuntimeEnvironment.getApplication(), "startup")) as FlipboardActivity
        // Created through the blocking API call before any UI touches it; saveMagazine gives the
        // local user the same remoteid that the server returned.
        magazine = api.createMagazine("Weekend reads", "Long pieces", MagazineVisibility.publicMagazine.key).blockingFirst().magazine!!
        FlipboardManager.instance.user.saveMagazine(magazine)
        // Built from the magazine's remoteid and title; the menu calls take it together with
        // magazine.
        section = Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)
    }

    /**
     * A getter, so each use reads the current services instance instead of one captured when the
     * test object is built.
     */
    private val api get() = FlipboardManager.instance.services.contentApi

    /**
     * Picks the magazine by remoteid from a fresh server listing; null means the server no longer
     * has it, which the delete checks rely on.
     */
    private fun serverMagazine() = api.getMagazines(null).blockingFirst().magazines.orEmpty().firstOrNull { it.remoteid == magazine.remoteid }

    /** The edit sheet's item: on the magazine's own screen through its overflow menu's "Edit magazine". */
    private fun openMenuItem(title: Int) {
        // On a SectionActivity the edit sheet is reached through the overflow item, and elsewhere
        // showSectionMenu opens it directly; either way the latest dialog is searched for the
        // item's text.
        if (activity is SectionActivity) overflow(R.string.edit_magazine)
        else MagazineActions.showSectionMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        StartHarness.settle(300)
        click(ShadowDialog.getLatestDialog(), activity.getString(title))
        StartHarness.settle(300)
    }

    private fun overflow(title: Int) {
        activity.findViewById<View>(R.id.package_action_bar_overflow_button).performClick()
        val menu = list(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        // The popup's list holds MenuItem objects, and the click goes to the position whose title
        // equals the given string resource.
        menu.performItemClick(null, (0 until menu.adapter.count).indexOfFirst { (menu.adapter.getItem(it) as android.view.MenuItem).title == activity.getString(title) }, 0)
        StartHarness.settle(300)
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    private fun list(view: View): ListView? = view as? ListView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }

    /**
     * Looked up again on every access, so it returns the dialog that is currently attached to the
     * fragment tagged "delete_magazine_dialog".
     */
    private val deleteDialog get() = (activity.supportFragmentManager.findFragmentByTag("delete_magazine_dialog") as DialogFragment).dialog as AlertDialog

    private fun confirmDelete() {
        deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle(1500)
    }

    /**
     * The matching TextView may have no listener of its own, so the loop climbs parents until one
     * has one; the !! fails the test if the text is absent or no ancestor is clickable.
     */
    private fun click(dialog: Dialog, text: String) {
        var view: View? = find(dialog.window!!.decorView, text)!!
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    /**
     * Returns the first TextView in depth-first order whose text equals text exactly.
     */
    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Returns the dialog so a caller can check whether it stayed open after OK.
     */
    private fun saveTitle(title: String): AlertDialog {
        openMenuItem(R.string.magazine_editing_edit_title)
        val dialog = (activity.supportFragmentManager.findFragmentByTag("edit_dialog") as DialogFragment).dialog as AlertDialog
        (activity.supportFragmentManager.findFragmentByTag("edit_dialog") as dialogs.TextEditDialog).editText().setText(title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle(1500)
        return dialog
    }

    @Test
    fun aNewTitleIsSavedOnTheServer() {
        saveTitle("Slow reads")
        assertEquals("Slow reads", serverMagazine()!!.title)
        assertEquals("Slow reads", FlipboardManager.instance.user.findMagazineByRemoteId(magazine.remoteid)!!.title)
    }

    /** A new title leaves the magazine's category as it was on the server. */
    @Test
    fun aNewTitleKeepsTheCategory() {
        // Set only on the local Magazine, so the server reading "Science" afterwards shows that
        // the title update sent the magazine's category with it.
        magazine.magazineCategory = "Science"
        saveTitle("Slow reads")
        assertEquals("Slow reads", serverMagazine()!!.title)
        assertEquals("Science", serverMagazine()!!.magazineCategory)
    }

    @Test
    fun aTitleOf140CharactersIsRefused() {
        // 150 characters are entered; the dialog still showing and the server title unchanged show
        // that nothing was sent.
        val dialog = saveTitle("x".repeat(150))
        assertTrue(dialog.isShowing)
        assertEquals("Weekend reads", serverMagazine()!!.title)
    }

    @Test
    fun privacyAndDeleteChangeTheServersMagazine() {
        // Privacy, delete and a second delete run in order, and each step relies on the server
        // state that the one before left behind.
        MagazineActions.showPrivacyToggle(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        StartHarness.settle(300)
        ShadowDialog.getLatestDialog().findViewById<SwitchCompat>(R.id.magazine_action_privacy_toggle).performClick()
        StartHarness.settle(1500)
        assertEquals(MagazineVisibility.privateMagazine.key, serverMagazine()!!.magazineVisibility?.key)

        MagazineActions.confirmDeleteMagazine(activity, section, UsageEvent.MethodEventData.overflow_menu, "home_carousel", magazine.magazineTarget)
        StartHarness.settle(300)
        confirmDelete()
        // Here null from serverMagazine means the remoteid is gone from the server's list.
        assertFalse(serverMagazine() != null)

        // a delete that the server refuses (the magazine is gone already) shows the error
        MagazineActions.confirmDeleteMagazine(activity, section, UsageEvent.MethodEventData.overflow_menu, "home_carousel", magazine.magazineTarget)
        StartHarness.settle(300)
        confirmDelete()
        assertEquals(activity.getString(R.string.delete_magazine_error), ShadowToast.getTextOfLatestToast())
    }

    /** On the magazine's own screen the new title is the screen's, the edit sheet's and the delete confirmation's; a delete closes the screen. */
    @Test
    fun theMagazinesScreenTakesItsNewTitleAndClosesWhenDeleted() {
        // Signs in as another reader and replaces magazine for the rest of the test; composePost
        // adds one post to the new magazine.
        UpdateAccountActivityTest.signInAsReader("gardener", "soil1234")
        magazine = api.createMagazine("Hive notes", null, MagazineVisibility.publicMagazine.key).blockingFirst().magazine!!
        FlipboardManager.instance.user.saveMagazine(magazine)
        api.composePost("Swarm season", "flipboard", "https://bees.example/swarms", null, listOf(magazine.magazineTarget), null).blockingFirst()
        // The old activity serves only as the intent's context; from here on activity is a
        // SectionActivity, so openMenuItem goes through the overflow.
        activity = StartHarness.launch(Intent(activity, SectionActivity::class.java).putExtra("extra_section_id", magazine.remoteid)) as FlipboardActivity
        saveTitle("Hive notes and swarms")
        assertTrue(StartHarness.texts(activity.window.decorView).contains("Hive notes and swarms"))
        overflow(R.string.edit_magazine)
        // The sheet's delete text already carries the new title, so the rename reached this
        // screen's magazine.
        assertTrue(StartHarness.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Remove Hive notes and swarms for good"))
        ShadowDialog.getLatestDialog().dismiss()
        overflow(R.string.delete_magazine)
        assertTrue(StartHarness.texts(deleteDialog.window!!.decorView).contains("Delete Hive notes and swarms? This cannot be undone."))
        confirmDelete()
        // A successful delete both finishes the screen and removes the magazine from the local
        // user.
        assertTrue(activity.isFinishing)
        assertNull(FlipboardManager.instance.user.findMagazineByRemoteId(magazine.remoteid))
    }

    companion object {
        // one server for the class: the app's API client keeps the base URL it was first built with
        private val baseUrl by lazy { FlapServer().start() }
    }
}
