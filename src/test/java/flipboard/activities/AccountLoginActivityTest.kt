/*
 * Drives the login screen under Robolectric against a local FlapServer and checks what reaches the
 * app's user. Each test opens the screen from an intent, fills its fields and clicks submit
 * through `fill`, then polls the main looper with `waitFor` until the screen finishes or a toast
 * appears. It then asserts on the activity result, the latest toast, and `FlipboardManager`'s user
 * and shared preferences. The server starts lazily the first time the app asks `ServerApp` for its
 * base URL, and every test begins from a reset user.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Sign in and create an account on the login screen, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(application = AccountLoginActivityTest.App::class)
class AccountLoginActivityTest {
    /**
     * ServerApp gets a lambda rather than a URL, so the lazy `baseUrl` is read, and the server
     * started, only when the app first asks for it.
     */
    class App : ServerApp({ baseUrl })
    companion object {
        // one server for the class: the app keeps the base URL it first read for the life of the process
        private val baseUrl by lazy { FlapServer().start() }
    }

    @Before
    fun pointAtServer() {
        // The guest assertions in the refusal tests depend on this reset, since a sign-in from an
        // earlier test would otherwise still be in place.
        FlipboardManager.instance.resetUser()
    }

    /**
     * The intent carries a nav-from tag and a flag that chooses sign-up mode; `setup()` runs the
     * activity through create, start and resume, so its views exist on return.
     */
    private fun open(signUp: Boolean = false): AccountLoginActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AccountLoginActivity::class.java)
            .putExtra("extra_nav_from", "test").putExtra("extra_start_with_sign_up", signUp)
        return Robolectric.buildActivity(AccountLoginActivity::class.java, intent).setup().get()
    }

    private fun AccountLoginActivity.field(id: Int) = findViewById<TextInputLayout>(id)

    /**
     * A null name leaves the name field alone; the tests pass a name only in sign-up mode. Submit
     * is clicked last, so all the text is set when the screen reads it.
     */
    private fun AccountLoginActivity.fill(name: String?, email: String, password: String) {
        name?.let { field(app.R.id.account_login_name_layout).editText!!.setText(it) }
        field(app.R.id.account_login_email_layout).editText!!.setText(email)
        field(app.R.id.account_login_password_layout).editText!!.setText(password)
        findViewById<Button>(app.R.id.account_login_submit).performClick()
    }

    /**
     * Polls for up to 5000 ms: each round runs pending main-looper tasks, then sleeps 20 ms so
     * background network work can post its result. A timeout returns quietly, and the assertions
     * that follow report the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun signingInMakesTheServersUserTheAppsUserAndGivesOkBack() {
        // LoginActivity, the old entry, hands over to the login screen and gives back its result
        val legacy = Robolectric.buildActivity(LoginActivity::class.java, Intent()).setup().get()
        // Robolectric only records an activity started for result; the test checks its component
        // here and feeds a result back to the legacy screen below.
        val next = shadowOf(legacy).nextStartedActivityForResult
        assertEquals(AccountLoginActivity::class.java.name, next.intent.component!!.className)

        val login = open()
        login.fill(null, "reader", "flipper1")
        waitFor { login.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("1001", FlipboardManager.instance.user.userId)
        assertTrue(FlipboardManager.instance.user.isSignedIn())
        // This delivers RESULT_OK as if the login screen had returned; the legacy screen then
        // finishes and passes the same code on.
        shadowOf(legacy).receiveResult(next.intent, Activity.RESULT_OK, null)
        assertTrue(legacy.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(legacy).resultCode)
    }

    @Test
    fun signInOpensSignInAndCreateAccountOpensCreateAccount() {
        // Each pair is a starting screen and the title the login screen should show when it is
        // built from the intent that screen started.
        for ((screen, title) in listOf(LoginActivity::class.java to "Sign in", AccountSelectionActivity::class.java to "Sign in",
                CreateAccountActivity::class.java to "Create account")) {
            val from = Robolectric.buildActivity(screen, Intent()).setup().get()
            val login = Robolectric.buildActivity(AccountLoginActivity::class.java, shadowOf(from).nextStartedActivityForResult.intent).setup().get()
            assertEquals(title, login.findViewById<TextView>(app.R.id.account_login_title).text.toString())
        }
    }

    @Test
    fun fieldsShowTheirMessagesAndNothingIsSent() {
        val login = open()
        // Validation rejects "reader@" as an email and an empty password as missing, so nothing is
        // sent and no wait is needed.
        login.fill(null, "reader@", "")
        assertEquals("Enter a valid email address", login.field(app.R.id.account_login_email_layout).error)
        assertEquals("Required", login.field(app.R.id.account_login_password_layout).error)

        // On the second submit a blank email counts as missing, and the password error set by the
        // first submit is gone.
        login.fill(null, " ", "x")
        assertEquals("Required", login.field(app.R.id.account_login_email_layout).error)
        assertNull(login.field(app.R.id.account_login_password_layout).error)
        assertFalse(login.isFinishing)
        assertTrue(FlipboardManager.instance.user.isGuest())
    }

    @Test
    fun wrongPasswordIsRefusedWithTheServersMessage() {
        val login = open()
        login.fill(null, "robin@example.com", "wrong")
        // This waits for any toast rather than for the screen to finish, because a refused sign-in
        // keeps the screen open.
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        assertTrue(FlipboardManager.instance.user.isGuest())
    }

    @Test
    fun creatingAnAccountSignsInTheNewUserOnceAndRefusesItsEmailAgain() {
        val signUp = open(signUp = true)
        signUp.fill("Sam Newton", "sam@example.com", "secret1")
        waitFor { signUp.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).resultCode)
        assertEquals("Sam Newton", FlipboardManager.instance.user.getAccount("flipboard")!!.name)
        // A completed sign-up leaves this preference set to true.
        assertTrue(FlipboardManager.instance.sharedPreferences().getBoolean("pref_pending_account_details", false))

        val again = open(signUp = true)
        again.fill("Sam Again", "sam@example.com", "secret2")
        // This waits for the exact refusal text, so it does not match an unrelated toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "There is already an account with this email" }
        assertEquals("There is already an account with this email", ShadowToast.getTextOfLatestToast())
        assertFalse(again.isFinishing)

        // the new account took an id of its own: the seeded user 2001 still signs in as herself
        val seeded = open()
        seeded.fill(null, "gardener", "soil1234")
        waitFor { seeded.isFinishing }
        assertEquals("Gale Gardener", FlipboardManager.instance.user.getAccount("flipboard")!!.name)
    }
}
