/*
 * Four test classes share one base that starts LaunchActivity with a MAIN intent and returns the
 * activity it started next. Each test first writes preferences into "flipboard_settings", and
 * those values choose the route. With no values the launch is a first launch. A stored referral
 * opens its section instead. A stored first_launch_time marks a later launch, and with a tablet
 * configuration a later launch goes to a different screen. The server starts when the App asks for
 * its URL and is stopped after each test.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * LaunchActivity routes the first launch and the later ones, against the server replacement.
 * The app keeps its singletons for the life of the process, so each launch is a test class of its own
 * (surefire gives each class a new JVM).
 */
@Config(application = LaunchTestBase.App::class)
abstract class LaunchTestBase {
    /**
     * The lambda starts the shared server when ServerApp asks for the base URL.
     */
    class App : ServerApp({ server.start() }, launched = false)
    /**
     * The server lives in the companion so that App and stopServer both reach the same instance.
     */
    companion object { private val server = FlapServer() }
    /**
     * The tests write here before launch(), so LaunchActivity sees the values on its first run.
     */
    protected val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    @After
    fun stopServer() = server.stop()

    /**
     * nextStartedActivity removes the intent from the shadow's queue. If the launch started
     * nothing it returns null, and the callers' component?.className check then fails.
     */
    protected fun launch(): Intent {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        return shadowOf(activity).nextStartedActivity
    }
}

@RunWith(RobolectricTestRunner::class)
class LaunchFirstTimeTest : LaunchTestBase() {
    @Test
    fun firstLaunchOpensTheMainScreenAskingForTheReferral() {
        val next = launch()
        assertEquals(HomeCarouselActivity::class.java.name, next.component?.className)
        // The referral extra is present only on a first launch; the referral test below expects it
        // absent.
        assertTrue(next.getBooleanExtra("subscribe_to_play_store_referral", false))
    }
}

@RunWith(RobolectricTestRunner::class)
class LaunchReferralTest : LaunchTestBase() {
    @Test
    fun flipItReferralIsOpenedOnceInsteadOfTheMainScreen() {
        // In the link, the section id's inner slash is encoded twice (%252F). After one decode it
        // reaches the extra as "flipboard/topic%2Ftravel".
        prefs.edit().putString("key_playstore_flipit_redirect",
            """{"success":true,"result":{"type":"section","url":"https://flip.it/abc","link":"flipboard://showSection/flipboard%2Ftopic%252Ftravel"}}""").commit()
        val next = launch()
        assertEquals(SectionActivity::class.java.name, next.component?.className)
        assertEquals("flipboard/topic%2Ftravel", next.getStringExtra("extra_section_id"))
        assertEquals("firstlaunch", next.getStringExtra("flipboard_nav_from"))
        assertFalse(next.getBooleanExtra("subscribe_to_play_store_referral", false))
        // The stored redirect is removed, so a second launch would not open it again.
        assertFalse(prefs.contains("key_playstore_flipit_redirect"))
    }
}

@RunWith(RobolectricTestRunner::class)
class LaunchLaterTest : LaunchTestBase() {
    @Test
    fun laterLaunchOnAPhoneOpensTheHomeCarousel() {
        // Any stored first_launch_time makes this a later launch, which goes to the phone home
        // screen with "startup" as its source.
        prefs.edit().putLong("first_launch_time", 1L).commit()
        val next = launch()
        assertEquals(HomeCarouselActivity::class.java.name, next.component?.className)
        assertEquals("startup", next.getStringExtra("flipboard_nav_from"))
    }
}

/**
 * The qualifiers give a 720dp smallest width, the tablet case in which a later launch opens
 * TabletTocActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp")
class LaunchLaterTabletTest : LaunchTestBase() {
    @Test
    fun laterLaunchOnATabletOpensTheTableOfContents() {
        prefs.edit().putLong("first_launch_time", 1L).commit()
        assertEquals(TabletTocActivity::class.java.name, launch().component?.className)
    }
}
