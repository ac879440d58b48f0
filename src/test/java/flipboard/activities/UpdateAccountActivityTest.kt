/*
 * Drives the profile-editing screen under Robolectric against one local FlapServer for the class.
 * Each test signs in as the seeded reader, opens the screen, changes fields or the privacy switch,
 * and lets background work run through StartHarness.settle. It then checks both the screen's state
 * and what the server stored. The App subclass and signInAsReader use the same lazily started
 * server. signInAsReader is also called from other test classes and blocks until the login
 * callback delivers a user.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.gui.UsernameTextInput
import flipboard.model.UserInfo
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Config

/** The signed-in reader edits the profile (name, username, bio, avatar) and saves it on the server replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = UpdateAccountActivityTest.App::class)
class UpdateAccountActivityTest {
    /**
     * The lambda defers reading the lazy baseUrl, so the server starts only when ServerApp first
     * calls it.
     */
    class App : ServerApp({ baseUrl })
    @Before
    fun signIn() {
        // Runs before every test, so each test opens the screen as a signed-in reader.
        signInAsReader()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are filled before
     * any assertion reads them.
     */
    private fun open(): UpdateAccountActivity =
        Robolectric.buildActivity(UpdateAccountActivity::class.java, Intent()).setup().get()

    /**
     * These extensions look the view up on every access instead of caching it.
     */
    private val UpdateAccountActivity.save get() = findViewById<TextView>(app.R.id.action_bar_button)
    private val UpdateAccountActivity.username get() = findViewById<UsernameTextInput>(app.R.id.update_account_username_text_input)
    /**
     * The assertions after each edit rely on the screen reacting to setText as it would to typing.
     */
    private fun UpdateAccountActivity.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private val UpdateAccountActivity.privacy get() = findViewById<CompoundButton>(app.R.id.update_account_private_switch)

    @Test
    fun editedProfileWithANewAvatarIsSavedOnTheServer() {
        val screen = open()
        assertEquals("Robin Reader", screen.findViewById<EditText>(app.R.id.update_account_name).text.toString())
        assertEquals("This is your username", screen.username.helperText.toString())
        assertTrue(screen.save.isEnabled)

        // an empty name can't be saved
        screen.edit(app.R.id.update_account_name, "")
        // Save turns off right after the edit with no settle, and the name field's layout carries
        // the error.
        assertFalse(screen.save.isEnabled)
        assertEquals("Your name can't be empty", screen.findViewById<TextInputLayout>(app.R.id.update_account_name_text_input).error.toString())

        screen.edit(app.R.id.update_account_name, "Robin R. Reader")
        screen.edit(app.R.id.update_account_username, "robin_r")
        screen.edit(app.R.id.update_account_bio, "Reads everything")
        // The new username's availability comes from the server, so background work must run
        // before the helper text changes.
        StartHarness.settle(1000)
        assertEquals("This username is available", screen.username.helperText.toString())
        assertTrue(screen.save.isEnabled)

        // a new avatar from the photo library goes up to the server
        screen.findViewById<ImageView>(app.R.id.update_account_avatar).performClick()
        // The order of these three entries matters, because the item click below picks by
        // position.
        val chooser = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(listOf("Take photo", "Photo library", "Remove photo"),
            (0 until chooser.listView.adapter.count).map { screen.getString((chooser.listView.adapter.getItem(it) as flipboard.gui.AvatarPicker.ChooserItem).titleResId) })
        // Position 1 is "Photo library", which starts a GET_CONTENT pick for a result.
        chooser.listView.performItemClick(null, 1, 1)
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = File(screen.cacheDir, "photo.png")
        // A real 300x300 PNG is written so the image loader has a decodable file behind the
        // returned file URI.
        photo.outputStream().use { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Picasso hands its result to the main thread after a short batching delay: let the clock run past it
        for (i in 0 until 12) {
            // Twelve rounds of 250 ms advance the main looper by 3 s in all, and the 50 ms real
            // sleeps give background loading time to post between rounds.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
            Thread.sleep(50)
        }
        StartHarness.settle(500)

        screen.save.performClick()
        // The screen finishes only after the save completes, so isFinishing is checked after the
        // settle.
        StartHarness.settle(1500)
        assertTrue(screen.isFinishing)
        val profile = server.profile("1001")
        assertEquals("Robin R. Reader", profile["name"])
        assertEquals("robin_r", profile["username"])
        assertEquals("Reads everything", profile["bio"])
        // The avatar URL has a suffix after the user id, so only its prefix is checked.
        assertTrue((profile["avatarUrl"] as String).contains("/v1/avatars/1001-"))
        // The locally held account must match the server, including the exact avatar URL it
        // stored.
        val account = FlipboardManager.instance.user.getAccount("flipboard")!!
        assertEquals("robin_r", account.username)
        assertEquals(profile["avatarUrl"], account.avatarUrl)
    }

    @Test
    fun usernameRulesEachGiveTheirMessageAndKeepSaveOff() {
        val screen = open()
        // The cases are: empty, 2 characters (under the minimum of 3), 17 characters (over the
        // maximum of 15), and a hyphen.
        for ((name, message) in listOf(
            "" to "Choose a username",
            "ab" to "Usernames have at least 3 characters",
            "a_very_long_name1" to "Usernames have at most 15 characters",
            "bad-name" to "Only letters, numbers and _",
        )) {
            screen.edit(app.R.id.update_account_username, name)
            StartHarness.settle(300)
            // The tried value is the assertion message, so a failure names its case.
            assertEquals(name, message, screen.username.helperText.toString())
            assertFalse(name, screen.save.isEnabled)
        }
        // back to the reader's own name: no check needed, saveable again
        screen.edit(app.R.id.update_account_username, "reader")
        assertTrue(screen.save.isEnabled)
    }

    /** A reader whose profile is private opens the screen: the switch shows it on, and no change is sent. */
    @Test
    fun aPrivateProfileOpensWithTheSwitchOnAndChangesNothing() {
        // The server is shared by every test of the class, so the private flag set here is reset
        // in the finally block.
        URL("$baseUrl/v1/flipboard/updateAccountProfile/1001?privateProfile=true").readText()
        try {
            // Signs in again because the @Before sign-in ran before the flag changed.
            signInAsReader()
            val privacy = open().privacy
            StartHarness.settle(1000)
            assertTrue(privacy.isChecked)
            assertEquals(0, ShadowToast.shownToastCount())
        } finally {
            URL("$baseUrl/v1/flipboard/updateAccountProfile/1001?privateProfile=false").readText()
        }
    }

    /** A privacy change that fails (the server is down) is told once and the switch goes back, which sends no new change. */
    @Test
    fun aFailedPrivacyChangeIsToldOnceAndTheSwitchGoesBack() {
        val privacy = open().privacy
        // The port is kept so the server can come back on the address the app still holds.
        val port = URL(baseUrl).port
        server.stop()
        privacy.performClick()
        StartHarness.settle(1500)
        // The server is back before the last settle, so a change sent when the switch flips back
        // would reach it; the single toast and the stored false show none did.
        server.start(port)
        StartHarness.settle(1000)
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Changing the privacy of your profile failed", ShadowToast.getTextOfLatestToast())
        assertFalse(privacy.isChecked)
        assertTrue(privacy.isEnabled)
        assertEquals(false, server.profile("1001")["privateProfile"])
    }

    companion object {
        // one server for the class: the app keeps the base URL it first read for the life of the process
        private val server = FlapServer()
        /**
         * start() returns the base URL used by the App and by the direct URL calls.
         */
        private val baseUrl by lazy { server.start() }

        /** Signs in as the seed's reader, as the login screen does (FlapService.loginXAuth, then FlipboardManager.loginUser). */
        fun signInAsReader(login: String = "robin@example.com", password: String = "flipper1") {
            val mgr = FlipboardManager.instance
            // A blocking queue turns the listener's callback into a value this method waits for.
            val answer = LinkedBlockingQueue<UserInfo>()
            mgr.flapService.loginXAuth(mgr.user, mgr.getConfigService("flipboard"), login, password, object : FlapService.LoginListener() {
                override fun onSuccess(result: UserInfo) {
                    answer.put(result)
                }

                // Errors are ignored, so a failed login shows up only as the poll below returning
                // null and the !! throwing.
                override fun onError(statusCode: Int, error: Int, errorMessage: String) {}
            })
            // Waits at most 10 seconds for the user info.
            mgr.loginUser(answer.poll(10, TimeUnit.SECONDS)!!.get())
            // Lets work started by loginUser run before the caller opens a screen.
            StartHarness.settle(500)
        }
    }
}
