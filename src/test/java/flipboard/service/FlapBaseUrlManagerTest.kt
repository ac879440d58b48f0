/*
 * Drives the Flap base-URL chooser from an AboutActivity. It picks the list's last entry to open
 * the custom-URL dialog, types text that is not a URL and presses the positive button. After each
 * click the main looper is idled, so work posted by the clicks runs before the next step reads the
 * latest dialog or toast. It then checks the toast text, that the custom dialog is no longer the
 * latest one, and that neither the base URL nor the change callback moved.
 */
package flipboard.service

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import flipboard.activities.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import resources.R

/** The Flap base-URL chooser: a custom URL that doesn't parse is refused with its toast, and the chooser comes back. */
@RunWith(RobolectricTestRunner::class)
class FlapBaseUrlManagerTest {

    @Test
    fun anInvalidCustomUrlIsRefusedWithItsToast() {
        val screen = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // This is read before the chooser opens, so the final comparison shows nothing was stored.
        val before = FlapBaseUrlManager.baseUrl
        var changed = false
        FlapBaseUrlManager.showBaseUrlChooser(screen) { changed = true }
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        val list = chooser.listView
        // The add-custom entry is taken to be the adapter's last item, and the assert below pins
        // that.
        val addCustom = list.adapter.count - 1
        assertEquals("(Add custom URL\u2026)", list.adapter.getItem(addCustom).toString())
        list.performItemClick(list.adapter.getView(addCustom, null, list), addCustom, addCustom.toLong())
        shadowOf(Looper.getMainLooper()).idle()

        val custom = ShadowDialog.getLatestDialog() as AlertDialog
        custom.findViewById<EditText>(R.id.url_field)!!.setText("not a url")
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Custom Flap base URL is invalid!", ShadowToast.getTextOfLatestToast())
        // A different latest dialog means one more was shown after the refusal.
        assertNotSame(custom, ShadowDialog.getLatestDialog())
        assertEquals(before, FlapBaseUrlManager.baseUrl)
        assertFalse(changed)
    }
}
