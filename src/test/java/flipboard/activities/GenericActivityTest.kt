/*
 * Drives GenericActivity in its two modes against one FlapServer per class, checking field
 * validation and then that a submitted change lands in the server's profile for user 1001. Each
 * test types into fields, reads the TextInputLayout error and the submit button's enabled state,
 * taps the button, settles, and reads the server profile back. The sign-in before each test uses
 * whatever password the server holds at that moment, because one test changes it and the server
 * outlives each test.
 */
package flipboard.activities

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.gui.IconButton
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
import org.robolectric.annotation.Config

/** GenericActivity's type 0 changes the password and type 1 the email of the signed-in reader, on the server replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GenericActivityTest.App::class)
class GenericActivityTest {
    /**
     * The lambda hands back baseUrl, so the first time ServerApp reads it the lazy server start
     * runs.
     */
    class App : ServerApp({ baseUrl })
    companion object {
        // one server for the class: the app keeps the base URL it first read for the life of the process
        private val server = FlapServer()
        // Lazy start means the server exists only once something asks for its URL, and every later
        // read gets the same address.
        private val baseUrl by lazy { server.start() }
    }

    /**
     * Reading the password from the server makes test order irrelevant: if the password test runs
     * first, this sign-in uses "flipper2" rather than "flipper1".
     */
    @Before
    fun signIn() {
        // the tests change the password and the email: sign in with the username and the password the server has now
        UpdateAccountActivityTest.signInAsReader("reader", server.profile("1001")["password"] as String)
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners are
     * live when the test types.
     */
    private fun open(type: Int): GenericActivity =
        Robolectric.buildActivity(GenericActivity::class.java, GenericActivity.createIntent(RuntimeEnvironment.getApplication(), type)).setup().get()

    private fun GenericActivity.layout(id: Int) = findViewById<TextInputLayout>(id)
    /**
     * setText replaces the field's content, so calling this again on one field tests a new input
     * rather than appending to the old one.
     */
    private fun GenericActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun newPasswordReachesTheServer() {
        val screen = open(0)
        val button = screen.findViewById<IconButton>(app.R.id.update_password_button)
        // With every field empty the button starts disabled.
        assertFalse(button.isEnabled)

        screen.type(app.R.id.update_password_existing, "flipper1")
        screen.type(app.R.id.update_password_new, "abc")
        // "abc" has 3 characters, under the 6 needed, so the length message shows.
        assertEquals("At least 6 characters", screen.layout(app.R.id.update_password_new_input_layout).error.toString())
        assertFalse(button.isEnabled)
        // A single space is also under 6 characters, yet the message is "Required": blank input is
        // reported ahead of the length rule.
        screen.type(app.R.id.update_password_new, " ")
        assertEquals("Required", screen.layout(app.R.id.update_password_new_input_layout).error.toString())

        // Eight characters pass, so the error clears and the button turns on.
        screen.type(app.R.id.update_password_new, "flipper2")
        assertNull(screen.layout(app.R.id.update_password_new_input_layout).error)
        assertTrue(button.isEnabled)
        button.performClick()
        // The wait covers the request to the server and the screen finishing after the reply.
        StartHarness.settle(1500)
        assertTrue(screen.isFinishing)
        assertEquals("flipper2", server.profile("1001")["password"])
    }

    @Test
    fun emailRulesThenANewEmailReachesTheServer() {
        val screen = open(1)
        val newEmail = screen.layout(app.R.id.change_email_new_input_layout)
        val button = screen.findViewById<IconButton>(app.R.id.change_email_button)
        // The assertion message is the input itself, so a failure names which email broke. The
        // third address is well formed, yet it also expects the invalid-address message.
        for (email in listOf(" ", "not-an-email", "robin@example.com")) {
            screen.type(app.R.id.change_email_new, email)
            assertEquals(email, if (email.isBlank()) "Required" else "Enter a valid email address", newEmail.error.toString())
        }
        // A new address clears the error, but the button stays off until the password field is
        // filled too.
        screen.type(app.R.id.change_email_new, "robin@new.example")
        assertNull(newEmail.error)
        assertFalse(button.isEnabled)
        // The password comes from the server because the password test may already have changed
        // it.
        screen.type(app.R.id.change_email_password, server.profile("1001")["password"] as String)
        assertTrue(button.isEnabled)
        button.performClick()
        StartHarness.settle(1500)
        assertTrue(screen.isFinishing)
        assertEquals("robin@new.example", server.profile("1001")["email"])
        // The change is checked in two places: the server's profile and the app's own flipboard
        // account.
        assertEquals("robin@new.example", FlipboardManager.instance.user.getAccount("flipboard")!!.email)
    }
}
