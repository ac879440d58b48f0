/*
 * Runs the magazine contributor list as the magazine's owner against a local FlapServer. Before
 * each test, the home carousel is launched and the reader is logged in through `loginXAuth`,
 * blocking on a latch before the reply goes to `loginUser`. `openContributors` registers the
 * magazine's section, loads its contributors, asks `MagazineActions` to open the list, and
 * launches the activity Robolectric recorded. A removal goes through a long press, then a snackbar
 * whose action confirms it, then a second snackbar whose action undoes it. `serverContributors`
 * asks the content API directly, so each test can compare the server's list with the rows shown.
 */
package flipboard.activities

import android.content.Intent
import android.view.View
import android.widget.ListView
import com.nispok.snackbar.SnackbarManager
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.MagazineActions
import flipboard.model.UserInfo
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import resources.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Config

/** The owner of a magazine sees its contributors, removes one (with undo), invites more; search from 10 rows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ContributorListFragmentTest.App::class)
class ContributorListFragmentTest {
    class App : ServerApp({ baseUrl })
    /**
     * Set in setup. `openContributors` and the magazine-screen test start from it and read the
     * activity it recorded as started next.
     */
    private lateinit var home: FlipboardActivity

    @Before
    fun signInAsTheOwner() {
        home = StartHarness.launch(HomeCarouselActivity.createIntentWithAction(RuntimeEnvironment.getApplication(), "startup")) as FlipboardActivity
        val mgr = FlipboardManager.instance
        // The count is one, and both callbacks count down, so the wait ends on success or error.
        // After an error `info` stays null, and the `!!` in the call to `loginUser` throws.
        val done = CountDownLatch(1)
        var info: UserInfo? = null
        mgr.flapService.loginXAuth(mgr.user, mgr.getConfigService("flipboard"), "reader", "flipper1", object : FlapService.LoginListener() {
            override fun onSuccess(result: UserInfo) { info = result; done.countDown() }
            override fun onError(statusCode: Int, error: Int, errorMessage: String) { done.countDown() }
        })
        // The result of `await` is ignored; after 10 seconds setup moves on regardless.
        done.await(10, TimeUnit.SECONDS)
        mgr.loginUser(info!!.get())
    }

    /**
     * A getter, so each use reads the contributor API from the current services.
     */
    private val api get() = FlipboardManager.instance.services.contentApi

    /** The magazine as its screen has it: its contributors loaded, as its cover loads them; then its contributors opened. */
    private fun openContributors(remoteId: String): GenericFragmentActivity {
        // The section is added to the user and its contributors are loaded before the list opens;
        // the 1500 ms settle lets that load finish, so the list has its data.
        val section = FlipboardManager.instance.user.getMagazineSection(remoteId, "magazine", null, "flipboard", null, false)
        FlipboardManager.instance.user.addSection(section)
        section.loadContributors()
        StartHarness.settle(1500)
        MagazineActions.openContributors(home, section, null, "magazine_cover")
        // Robolectric records the started activity instead of running it; `StartHarness.launch`
        // builds it from the recorded intent.
        return StartHarness.launch(shadowOf(home).nextStartedActivity) as GenericFragmentActivity
    }

    /** The texts of the list's rows, those scrolled off too. */
    private fun rows(activity: GenericFragmentActivity): List<String> {
        val list = activity.findViewById<ListView>(R.id.contributorList)
        // `getView` is called for every adapter position, so rows scrolled off count too.
        // `flatMap` is used because one row can hold several texts.
        return (0 until list.adapter.count).flatMap { StartHarness.texts(list.adapter.getView(it, null, list)) }
    }

    private fun row(activity: GenericFragmentActivity, name: String): View {
        val list = activity.findViewById<ListView>(R.id.contributorList)
        // Only attached children are searched, because the long press needs a real row view;
        // `first` throws if no visible row holds the name.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { StartHarness.texts(it).contains(name) }
    }

    private fun clickSnackbarAction() {
        // The same call presses whichever action the current snackbar offers: "Remove" on the
        // first snackbar, "Undo" on the second. The `!!` fails if no snackbar shows.
        SnackbarManager.getCurrentSnackbar()!!.findViewById<View>(com.nispok.snackbar.R.id.sb__action).performClick()
        StartHarness.settle(500)
    }

    private fun serverContributors() = api.getMagazineContributors(TEAM_PICKS).blockingFirst().contributors.map { it.authorDisplayName }

    @Test
    fun theOwnerRemovesAContributorWithUndoAndInvites() {
        val activity = openContributors(TEAM_PICKS)
        val toolbar = activity.findViewById<FLToolbar>(R.id.toolbar)
        assertEquals(activity.getString(R.string.contributors), toolbar.title)
        // The header's count comes from the server's own list size, so it follows the seeded data.
        assertTrue(rows(activity).containsAll(listOf("Owner", "Robin Reader", "${serverContributors().size} contributors", "Ada Archer", "Hana Hill")))
        // 11 rows: the list can be searched
        assertNotNull(toolbar.menu.findItem(R.id.actionSearch))

        // a long press asks first; "Remove" takes the row off, "Undo" puts it back
        row(activity, "Ada Archer").performLongClick()
        // The 300 ms settle lets the long press put up its confirm snackbar before its text is
        // read.
        StartHarness.settle(300)
        assertEquals(activity.getString(R.string.removeContributorConfirm), SnackbarManager.getCurrentSnackbar()!!.text.toString())
        clickSnackbarAction()
        assertFalse(rows(activity).contains("Ada Archer"))
        assertEquals(activity.getString(R.string.contributorRemoved), SnackbarManager.getCurrentSnackbar()!!.text.toString())
        clickSnackbarAction()
        assertTrue(rows(activity).contains("Ada Archer"))
        // Undo within the snackbar leaves the server's list unchanged.
        assertTrue(serverContributors().contains("Ada Archer"))

        // removed for good once the undo snackbar goes away
        row(activity, "Ben Baker").performLongClick()
        StartHarness.settle(300)
        clickSnackbarAction()
        // Dismissing the snackbar ends the undo window; the 1500 ms settle covers the removal
        // request that follows.
        SnackbarManager.dismiss()
        StartHarness.settle(1500)
        assertFalse(serverContributors().contains("Ben Baker"))
        assertFalse(rows(activity).contains("Ben Baker"))

        // invite: a link to contribute, shared through the app the owner picks
        toolbar.menu.performIdentifierAction(R.id.actionInvite, 0)
        StartHarness.settle(1500)
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("inviteToken="))
    }

    /** Two contributors removed in a row, the second asked while the first's undo still shows: the server drops both. */
    @Test
    fun twoContributorsRemovedInARowAreBothGoneFromTheServer() {
        val activity = openContributors(TEAM_PICKS)
        for (name in listOf("Dev Dalton", "Eli Evans")) {
            // The second long press happens while the first removal's undo snackbar is still
            // showing.
            row(activity, name).performLongClick()
            StartHarness.settle(300)
            clickSnackbarAction()
        }
        SnackbarManager.dismiss()
        StartHarness.settle(1500)
        assertFalse(rows(activity).contains("Dev Dalton") || rows(activity).contains("Eli Evans"))
        val left = serverContributors()
        assertFalse(left.toString(), left.contains("Dev Dalton") || left.contains("Eli Evans"))
    }

    @Test
    fun fewerThanTenRowsHaveNoSearch() {
        // A fresh magazine is created through the API and saved to the user, so `openContributors`
        // finds it. Its list has only three rows, the owner, the reader and a zero-count header,
        // which gives no search item while invite stays.
        val magazine = api.createMagazine("Small one", null, MagazineVisibility.publicMagazine.key).blockingFirst().magazine!!
        FlipboardManager.instance.user.saveMagazine(magazine)
        val activity = openContributors(magazine.remoteid)
        val toolbar = activity.findViewById<FLToolbar>(R.id.toolbar)
        assertEquals(listOf("Owner", "Robin Reader", "0 contributors"), rows(activity))
        assertNull(toolbar.menu.findItem(R.id.actionSearch))
        assertNotNull(toolbar.menu.findItem(R.id.actionInvite))
    }

    @Test
    fun aRemovalTheServerRefusesComesBackWithItsMessage() {
        val activity = openContributors(TEAM_PICKS)
        // the contributor was taken off in the meantime
        val done = CountDownLatch(1)
        // Removing this contributor directly through `flap` first means the server refuses the
        // later removal from the list. The latch makes that happen before the long press.
        FlipboardManager.instance.flap.removeContributor("m900", "1012", object : FlapService.ResponseCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) { done.countDown() }
            override fun onFailure(errorMessage: String) { done.countDown() }
        })
        done.await(10, TimeUnit.SECONDS)
        row(activity, "Cleo Carter").performLongClick()
        StartHarness.settle(300)
        clickSnackbarAction()
        SnackbarManager.dismiss()
        StartHarness.settle(1500)
        // When the server refuses, the app shows its error toast and puts the row back.
        assertEquals(activity.getString(R.string.remove_contributor_error), ShadowToast.getTextOfLatestToast())
        assertTrue(rows(activity).contains("Cleo Carter"))
    }

    @Test
    fun aReaderWhoIsNotTheOwnerCanNeitherRemoveNorInvite() {
        // Changing only the user id makes the signed-in user someone other than the owner.
        // `performLongClick` returning false means no handler took the press.
        FlipboardManager.instance.user.userId = "1010"
        val activity = openContributors(TEAM_PICKS)
        val toolbar = activity.findViewById<FLToolbar>(R.id.toolbar)
        assertNull(toolbar.menu.findItem(R.id.actionInvite))
        assertFalse(row(activity, "Ada Archer").performLongClick())
    }

    /** From the magazine's own screen: the owner (who doesn't follow it) edits it and sees its contributors. */
    @Test
    fun theOwnersMagazineScreenEditsItAndListsItsContributors() {
        // The magazine's screen is opened from its section id alone, without the user following
        // it.
        val screen = StartHarness.launch(Intent(home, SectionActivity::class.java).putExtra("extra_section_id", TEAM_PICKS))
        screen.findViewById<View>(R.id.package_action_bar_overflow_button).performClick()
        // The overflow button shows a popup window; `list` finds the ListView inside its content.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.let { list(it)!! }
        val items = (0 until menu.adapter.count).map { (menu.adapter.getItem(it) as android.view.MenuItem).title.toString() }
        assertTrue(items.toString(), items.containsAll(listOf(screen.getString(R.string.edit_magazine), screen.getString(R.string.delete_magazine))))
        // The menu is clicked by the position of the edit title, so its order in the menu does not
        // matter.
        menu.performItemClick(null, items.indexOf(screen.getString(R.string.edit_magazine)), 0)
        StartHarness.settle(300)
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(StartHarness.texts(sheet.window!!.decorView).contains("Remove Team picks for good"))
        // The label found by text is walked up to its clickable ancestor before the click.
        clickable(sheet.window!!.decorView, screen.getString(R.string.magazine_menu_edit_contributors)).performClick()
        val contributors = StartHarness.launch(shadowOf(screen).nextStartedActivity) as GenericFragmentActivity
        assertTrue(rows(contributors).contains("${serverContributors().size} contributors"))
    }

    /**
     * A depth-first search that returns the first ListView in child order, or null if there is
     * none.
     */
    private fun list(view: View): ListView? = view as? ListView ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }

    /**
     * Finds a TextView whose text matches exactly, then climbs parents until one has a click
     * listener, since the matching label itself may not handle clicks. The `!!` fails if the text
     * is absent.
     */
    private fun clickable(root: View, text: String): View {
        fun find(v: View): View? = if (v is android.widget.TextView && v.text.toString() == text) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var view = find(root)!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        return view
    }

    companion object {
        /**
         * The section id that most tests open.
         */
        private const val TEAM_PICKS = "flipboard/magazine%2Fm900"

        // one server for the class: the app's API client keeps the base URL it was first built with
        private val baseUrl by lazy { FlapServer().start() }
    }
}
