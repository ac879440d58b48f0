/*
 * Opens LogOutActivity and gives the user an id so the user is no longer a guest. It then idles
 * the main looper until the "sign_out" dialog fragment shows, presses one of the dialog's buttons,
 * and idles again. Each test then checks the guest state, whether the activity is finishing, and
 * the result code for that button.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The sign-out screen asks first, then signs the user out and finishes with RESULT_OK. */
@RunWith(RobolectricTestRunner::class)
class LogOutActivityTest {

    private fun openAndClick(button: Int): LogOutActivity {
        val activity = Robolectric.buildActivity(LogOutActivity::class.java, Intent()).setup().get()
        // With an id set, the user is not a guest, so confirm has someone to sign out and cancel
        // has a signed-in user to keep.
        FlipboardManager.instance.user.userId = "42"
        // Fragment transactions are committed on the main looper, so the dialog fragment can only
        // be found after this idle.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("sign_out") as DialogFragment).dialog as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        // Idling runs the click's work, such as signing out and finishing, before the tests read
        // the results.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun confirmingSignsTheUserOutAndFinishesWithOk() {
        val activity = openAndClick(DialogInterface.BUTTON_POSITIVE)
        assertTrue(FlipboardManager.instance.user.isGuest())
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun cancellingKeepsTheUserAndFinishesCancelled() {
        val activity = openAndClick(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(FlipboardManager.instance.user.isGuest())
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
