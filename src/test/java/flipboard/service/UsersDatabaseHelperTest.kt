package flipboard.service

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import flipboard.AppStart
import flipboard.StartHarness
import flipboard.activities.LaunchActivity
import flipboard.activities.LogOutActivity
import flipboard.activities.UpdateAccountActivityTest
import flipboard.app.CoreInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The users database (users-v6.db) keeps the signed-in user: the app started again over the same
 * files is signed in as that user with its sections and accounts; signing out deletes the user's rows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppStart.StartApp::class)
class UsersDatabaseHelperTest {

    /** The app started again over the same files: the application's start makes its singletons anew, then the launcher screen opens. */
    private fun startAgain(): List<String> {
        // Clearing both statics makes onCreate build the manager and the core anew. Otherwise the
        // old user object would stay, and the check that the user is another object would fail.
        FlipboardManager::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, null)
        CoreInitializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(null, false)
        RuntimeEnvironment.getApplication().onCreate()
        val home = StartHarness.launch(Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), LaunchActivity::class.java.name))
        return StartHarness.texts(home.window.decorView)
    }

    @Test
    fun signedInUserWithItsSectionsIsThereWhenTheAppStartsAgainUntilSignedOut() {
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putLong("first_launch_time", 1L).commit()
        // keeper follows Beekeeping and Honey on the server
        UpdateAccountActivityTest.signInAsReader("keeper", "honeycomb7")
        val before = FlipboardManager.instance.user
        // The followed section goes after the two the server already has, which is the order
        // checked below.
        before.followSection(before.getSectionById("flipboard/topic%2Fsoftware"), true, true, "test")

        assertTrue(startAgain().contains("Create a board"))
        val user = FlipboardManager.instance.user
        assertTrue(user !== before)
        assertEquals("3001", user.uid)
        assertEquals(listOf("flipboard/topic%2Fbeekeeping", "flipboard/topic%2Fhoney", "flipboard/topic%2Fsoftware"), user.followedSections.map { it.remoteId })
        assertEquals(before.getAccount("flipboard")!!.name, user.getAccount("flipboard")!!.name)

        val logOut = Robolectric.buildActivity(LogOutActivity::class.java, Intent()).setup().get()
        // Lets the sign-out dialog be shown before its fragment is looked up by its tag.
        StartHarness.settle(200)
        ((logOut.supportFragmentManager.findFragmentByTag("sign_out") as DialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHarness.settle(200)
        // The same restart after signing out finds no signed-in user, so the app starts as a
        // guest.
        assertTrue(startAgain().contains("Sign in to make your own Flipboard"))
        assertTrue(FlipboardManager.instance.user.isGuest())
    }
}
