package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.io.SectionRequests
import flipboard.model.UserInfo
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import resources.R

/** The comments of an item, and posting one, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CommentsActivityTest.App::class)
class CommentsActivityTest {
    class App : ServerApp({ baseUrl })
    companion object {
        // one server for the class: the app's API client keeps the base URL it was first built with
        private val baseUrl by lazy { FlapServer().start() }
    }

    /**
     * Opens the comments of the cover stories' first item (tech-1), as a tap in the feed does once it is loaded;
     * with a [filter], as the view history's filtered list opens them.
     */
    private fun openComments(filter: UsageEvent.Filter? = null): Activity {
        val coverStories = FlipboardManager.instance.user.coverStories
        val item = SectionRequests.fetchFeed(coverStories).blockingFirst().first { it.id == "tech-1" }
        return StartHarness.launch(CommentsActivity.createIntentWithFilter(RuntimeEnvironment.getApplication(), coverStories, item, "feed", false, filter))
    }

    private fun post(activity: Activity, text: String) {
        activity.findViewById<EditText>(R.id.comment_input).setText(text)
        activity.findViewById<View>(R.id.send_button).performClick()
        StartHarness.settle(1500)
    }

    private fun shownTexts(activity: Activity) = StartHarness.texts(activity.findViewById(R.id.comments_list))

    @Test
    fun aPostedCommentJoinsTheItemsComments() {
        UpdateAccountActivityTest.signInAsReader("reader", "flipper1")
        val activity = openComments()
        assertTrue(shownTexts(activity).contains("Ada Archer: Cooler chips, longer battery: good news."))

        post(activity, "  Worth the wait ")
        assertTrue(shownTexts(activity).contains("Robin Reader: Worth the wait"))
    }

    /** Comments opened with the filter of the list the item was found in (the view history's search) show as any others. */
    @Test
    fun commentsOpenedWithAFilterShowTheItemsComments() {
        UpdateAccountActivityTest.signInAsReader("reader", "flipper1")
        val activity = openComments(UsageEvent.Filter.search_history)
        assertTrue(shownTexts(activity).contains("Ada Archer: Cooler chips, longer battery: good news."))
    }

    /**
     * A guest only reads; a user without a Flipboard account is sent to sign in; a toxic comment (1108) is posted only
     * when the user insists; a user whose email isn't confirmed (1109) is asked to confirm it.
     */
    @Test
    fun whoCanPostAndTheServersRefusals() {
        FlipboardManager.instance.resetUser()
        val guest = openComments()
        assertEquals(View.GONE, guest.findViewById<View>(R.id.comment_bar).visibility)
        assertTrue(guest.findViewById<View>(R.id.send_button).visibility != View.VISIBLE)

        FlipboardManager.instance.loginUser(UserInfo().apply { userid = "1001"; success = true; myServices = emptyList() })
        val noAccount = openComments()
        post(noAccount, "Hello")
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(noAccount).nextStartedActivity.component!!.className)

        AppConfig.current().disableUserCommsApi = true
        UpdateAccountActivityTest.signInAsReader("reader", "flipper1")
        val reader = openComments()
        post(reader, "What an idiot idea")
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(StartHarness.texts(warning.window!!.decorView).contains(reader.getString(R.string.toxic_comment_title)))
        assertTrue(shownTexts(reader).none { it.contains("idiot idea") })
        assertEquals("What an idiot idea", reader.findViewById<EditText>(R.id.comment_input).text.toString())
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        StartHarness.settle(1500)
        assertTrue(shownTexts(reader).contains("Robin Reader: What an idiot idea"))

        UpdateAccountActivityTest.signInAsReader("newbie", "flipper2")
        val newbie = openComments()
        post(newbie, "First!")
        val confirm = ShadowDialog.getLatestDialog()
        assertTrue(StartHarness.texts(confirm.window!!.decorView).contains("Confirm your email"))
        assertTrue(shownTexts(newbie).none { it.contains("First!") })
    }
}
