/*
 * Calls the sign-in validators as functions that return Boolean for a string. Each test checks
 * some accepted and some refused samples: blank input, strings not in address form, and usernames
 * that contain an at sign or are empty.
 */
package flipboard.activities

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInValidatorsTest {

    @Test
    fun notBlankRefusesEmptyAndWhitespace() {
        assertTrue(NotBlankValidator("flipper"))
        assertFalse(NotBlankValidator(""))
        assertFalse(NotBlankValidator("  \t"))
    }

    @Test
    fun emailNeedsAddressForm() {
        assertTrue(EmailValidator("reader@example.com"))
        assertFalse(EmailValidator("reader@"))
        assertFalse(EmailValidator("reader.example.com"))
    }

    @Test
    fun usernameMayNotHoldAtSign() {
        assertTrue(NoAtSignValidator("flipper_42"))
        assertFalse(NoAtSignValidator("flip@per"))
        // An empty username is refused as well, not only one that contains an at sign.
        assertFalse(NoAtSignValidator(""))
    }
}
