package flipboard.gui.board

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import resources.R

/** Job 24: the magazine menu of a reader's own magazine edits it on the server: title, privacy, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MagazineActionsTest.App::class)
class MagazineActionsTest {
    class App : ServerApp({ baseUrl })
    private lateinit var activity: FlipboardActivity
    private lateinit var magazine: Magazine
    private lateinit var section: Section

    @Before
    fun openHomeWithAMagazine() {
        activity = StartHarness.launch(HomeCarouselActivity.createIntentWithAction(RuntimeEnvironment.getApplication(), "startup")) as FlipboardActivity
        magazine = api.createMagazine("Weekend reads", "Long pieces", MagazineVisibility.publicMagazine.key).blockingFirst().magazine!!
        FlipboardManager.instance.user.saveMagazine(magazine)
        section = Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)
    }

    private val api get() = FlipboardManager.instance.services.contentApi

    private fun serverMagazine() = api.getMagazines(null).blockingFirst().magazines.orEmpty().firstOrNull { it.remoteid == magazine.remoteid }

    private fun openMenuItem(title: Int) {
        MagazineActions.showSectionMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        StartHarness.settle(300)
        click(ShadowDialog.getLatestDialog(), activity.getString(title))
        StartHarness.settle(300)
    }

    private fun click(dialog: Dialog, text: String) {
        var view: View? = find(dialog.window!!.decorView, text)!!
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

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

    @Test
    fun aTitleOf140CharactersIsRefused() {
        val dialog = saveTitle("x".repeat(150))
        assertTrue(dialog.isShowing)
        assertEquals("Weekend reads", serverMagazine()!!.title)
    }

    @Test
    fun privacyAndDeleteChangeTheServersMagazine() {
        MagazineActions.showPrivacyToggle(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        StartHarness.settle(300)
        ShadowDialog.getLatestDialog().findViewById<SwitchCompat>(R.id.magazine_action_privacy_toggle).performClick()
        StartHarness.settle(1500)
        assertEquals(MagazineVisibility.privateMagazine.key, serverMagazine()!!.magazineVisibility?.key)

        MagazineActions.confirmDeleteMagazine(activity, section, UsageEvent.MethodEventData.overflow_menu, "home_carousel", magazine.magazineTarget)
        StartHarness.settle(300)
        val confirm = (activity.supportFragmentManager.findFragmentByTag("delete_magazine_dialog") as DialogFragment).dialog as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle(1500)
        assertFalse(serverMagazine() != null)
    }

    companion object {
        // one server for the class: the app's API client keeps the base URL it was first built with
        private val baseUrl by lazy { FlapServer().start() }
    }
}
