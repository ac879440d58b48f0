/*
 * Starts ImagePopupActivity with an image URL, a link, a source rectangle and a colour, then
 * checks that its overlay holds a one-page ViewPager. A RotationListener is fed raw orientation
 * angles to confirm that the overlay turns opposite to the device, by whole quarter turns. An
 * intent with no image makes the activity finish.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import androidx.viewpager.widget.ViewPager
import flipboard.StartHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An article's image opens over the article in ImagePopupActivity, kept upright as the device turns. */
@RunWith(RobolectricTestRunner::class)
class ImagePopupActivityTest {

    /**
     * The cast lets StartHarness.start, which takes a plain Activity class, launch this activity.
     */
    private fun open(intent: Intent) = StartHarness.start(ImagePopupActivity::class.java as Class<android.app.Activity>, intent)

    @Test
    fun showsTheImageAndTurnsAgainstTheDevice() {
        val intent = ImagePopupActivity.createIntent(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/blue.png",
            "https://news.example/photo/blue", Rect(0, 0, 100, 100), Color.DKGRAY)
        val activity = open(intent)
        val overlay = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ImagePopupActivity.OverlayView
        assertEquals(1, (overlay.getChildAt(0) as ViewPager).adapter!!.count)

        val listener = RotationListener(0, overlay, activity)
        listener.onOrientationChanged(85)   // rounds to a quarter turn
        // The device turned about +90, so the overlay turns -90 to stay upright.
        assertEquals(-90f, overlay.rotation)
        listener.onOrientationChanged(260)  // three quarters: the short way round
        // 260 rounds to 270. Turning back by -270 is the same as +90, and +90 is the smaller turn.
        assertEquals(90f, overlay.rotation)
    }

    @Test
    fun withoutAnImageItFinishes() {
        assertTrue(open(Intent(RuntimeEnvironment.getApplication(), ImagePopupActivity::class.java)).isFinishing)
    }
}
