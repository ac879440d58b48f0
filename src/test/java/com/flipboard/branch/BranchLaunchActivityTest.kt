/*
 * Drives BranchLaunchActivity through Robolectric with a link intent and checks that it finishes
 * and then starts HomeCarouselActivity once the Branch session call comes back. The second test
 * writes truncated session JSON into Branch's PrefHelper and checks that the repository, fetched
 * from the app's entry points, reads it back as null. The first test pumps the main looper by hand
 * because the Branch callback comes back asynchronously.
 */
package com.flipboard.branch

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.di.AppEntryPoints
import app.settings.BranchSource
import flipboard.gui.board.HomeCarouselActivity
import io.branch.referral.PrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A Branch link opens BranchLaunchActivity, which starts the Branch session and finishes when Branch
 * calls back. There is no network here, so Branch reports an error and the app opens without a link.
 */
@RunWith(RobolectricTestRunner::class)
class BranchLaunchActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun finishesAndOpensTheAppAfterTheBranchSession() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://flipboard.app.link/abc"))
        val activity = Robolectric.buildActivity(BranchLaunchActivity::class.java, intent).setup().get()
        // The 20-second deadline bounds the wait. If the callback never comes, the loop ends and
        // the assertTrue below fails, so the test does not hang.
        val deadline = System.currentTimeMillis() + 20_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            // Robolectric's paused main looper does not run posted work by itself, so idling it
            // every 50 ms lets the callback and the finish run on the test thread.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(activity.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, next.component?.className)
        assertEquals("startup", next.getStringExtra("flipboard_nav_from"))
    }

    @Test
    fun malformedStoredLinkJsonGivesNoProperties() {
        val repository = AppEntryPoints.fromApplication(app, BranchSource::class.java).branchInstance
        // The JSON stops after "from_user":, so it cannot be parsed, and the test expects null
        // rather than an exception or a partial map.
        PrefHelper.getInstance(app).setSessionParams("""{"remote_id": "flipboard/topic%2Ftravel", "from_user": """)
        assertNull(repository.getStoredBranchProperties(app))
    }
}
