package app.ui

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.adjust.sdk.Adjust
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import org.robolectric.annotation.Config

/**
 * The app's start starts crash reporting (App Center) and attribution (Adjust), counts the launch,
 * and the home screen shows the first-launch dialogs, each kind at most once a week and one a day overall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppStartServicesTest.App::class)
class AppStartServicesTest {
    /**
     * The app is created before the test instance, so it reaches the server through the companion.
     * server.start() gives it the base URL.
     */
    class App : ServerApp({ server.start() })
    companion object { private val server = FlapServer() }
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0)

    /**
     * Stopped after each test. Every test needs its app to start the server again.
     */
    @After
    fun stopServer() = server.stop()

    /**
     * getShownDialogs keeps dismissed dialogs too, so only the ones still showing count.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .flatMap { StartHarness.texts(it.window!!.decorView) }

    @Test
    fun startRunsTheServicesAndHomeShowsTheSmartLinkMessageOnce() {
        // the first launch left the smart link message for the home screen
        prefs.edit().putBoolean("show_firstlaunch_smartlink_message", true).commit()

        val home = StartHarness.launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))

        assertTrue(home is HomeCarouselActivity)
        assertTrue(AppCenter.isConfigured())
        assertTrue(Crashes.isEnabled().get())
        assertTrue(Adjust.isEnabled())
        // The launch count is a set of entries; this first launch adds one.
        assertEquals(1, prefs.getStringSet("active_user_key_app_launches", null)?.size)
        assertTrue(dialogTexts().contains("The story you followed a link to is waiting for you in Flipboard."))
        // The flag is removed once the message is shown, so it shows once.
        assertFalse(prefs.contains("show_firstlaunch_smartlink_message"))
    }

}

/** The incompatible-device warning is shown at most once a week, and no launch warning twice a day. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FirstLaunchDialogPacingTest.App::class)
class FirstLaunchDialogPacingTest {
    class App : ServerApp({ server.start() })
    companion object { private val server = FlapServer() }
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0)

    @After
    fun stopServer() = server.stop()

    /** Starts the home screen in a new run of the app and waits past the launch dialog's delay. */
    private fun homeInNewRun(): FragmentActivity {
        // showingLaunchDialog is static and outlives a run. Left true, every later run would skip
        // its launch dialog.
        FirstLaunchDialogs::class.java.getDeclaredField("showingLaunchDialog").apply { isAccessible = true }.setBoolean(FirstLaunchDialogs, false)
        val home = StartHarness.start(javaClass.classLoader!!.loadClass(HomeCarouselActivity::class.java.name) as Class<android.app.Activity>,
            HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup")) as FragmentActivity
        // Waits past the launch dialog's delay, so a dialog that is due has appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        return home
    }

    @Test
    fun incompatibleDeviceWarningIsPaced() {
        // A low-RAM device is what triggers the incompatible-device warning.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager::class.java)).setIsLowRamDevice(true)
        // One day in milliseconds: 86,400,000.
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()

        assertNotNull(homeInNewRun().supportFragmentManager.findFragmentByTag("incompatible"))
        assertTrue(ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { StartHarness.texts(it.window!!.decorView) }
            .contains("Flipboard may not run smoothly on this device."))
        // again the same day: not shown
        assertNull(homeInNewRun().supportFragmentManager.findFragmentByTag("incompatible"))
        // a day later, but the same kind was shown within the week: not shown
        prefs.edit().putLong("warned_last", now - day - 1000).putLong("warned_compat", now - day - 1000).commit()
        assertNull(homeInNewRun().supportFragmentManager.findFragmentByTag("incompatible"))
        // eight days later: shown again
        prefs.edit().putLong("warned_last", now - 8 * day).putLong("warned_compat", now - 8 * day).commit()
        assertNotNull(homeInNewRun().supportFragmentManager.findFragmentByTag("incompatible"))
    }
}
