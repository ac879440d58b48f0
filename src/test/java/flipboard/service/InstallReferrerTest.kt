/*
 * Tests the first-launch install-referrer path against a FlapServer. playStore installs a store
 * package in Robolectric's package manager, gives it a service with the bind-intent filter, and
 * binds that intent to an IGetInstallReferrerService stub. The stub's c returns the referrer
 * string and an install-begin time set secondsAgo in the past. Before each test the config refresh
 * is waited on, and after each the server stops. One subclass uses a one-minute-old install and
 * checks the campaign pref, the install_attribution event and the opened section. The other uses a
 * two-hour-old install and checks that the link is not kept.
 */
package flipboard.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.LaunchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * On the first launch the Play Store's install referrer is read (the served installreferrer client,
 * bound to a Play Store service that answers [referrer]); its flip.it link is lengthened by the server replacement.
 */
@Config(application = InstallReferrerTestBase.App::class)
abstract class InstallReferrerTestBase {
    class App : ServerApp({ server.start() }, launched = false)
    /**
     * This is public in the companion so the App lambda and the test bodies share one server.
     */
    companion object { val server = FlapServer() }
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val prefs get() = app.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    /** A Play Store that answers the referrer service with [referrer], the install having begun [secondsAgo]. */
    protected fun playStore(referrer: String, secondsAgo: Long) {
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = store.packageName
            @Suppress("DEPRECATION")
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = store.packageName }
        })
        shadowOf(app.packageManager).addServiceIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // The stub overrides only c and answers every request with the same two-key Bundle.
        val service = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", referrer)
                // Worked: with secondsAgo = 60 the begin time is now in seconds minus 60, and with
                // 2 * 3600 it is 7200 seconds back.
                putLong("install_begin_timestamp_seconds", System.currentTimeMillis() / 1000 - secondsAgo)
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store), store, service)
    }

    @Before
    fun startServer() {
        // Waiting for the refresh's last emission means the server's config is in place before any
        // test launches the app.
        AppConfig.refresh().blockingLast()
    }

    @After
    fun stopServer() = server.stop()
}

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest : InstallReferrerTestBase() {
    @Test
    fun theReferrersFlipItLinkOpensItsSectionAndTheCampaignIsReported() {
        playStore("utm_source=news&utm_medium=cpc&utm_campaign=spring&flipit=https%3A%2F%2Fflip.it%2Ftravel", 60)
        val section = StartHarness.launch(Intent(app, LaunchActivity::class.java))

        assertEquals("spring", prefs.getString("campaign", null))
        // single fails if the attribution event was sent zero times or more than once.
        val event = server.usageEvents().single { it["event_action"].asString == "install_attribution" }
        assertEquals("https://flip.it/travel", event.getAsJsonObject("event_data")["url"].asString)
        // the link is lengthened after LaunchActivity read the pref: the home screen that it started opens the section, once
        assertEquals("flipboard/topic%2Ftravel", section.intent.getStringExtra("extra_section_id"))
        assertEquals("firstlaunch", section.intent.getStringExtra("flipboard_nav_from"))
        assertTrue(StartHarness.texts(section.window.decorView).contains("Three days on slow trains"))
        // Once the lengthened link has been used its pref is gone, so the section is not opened a
        // second time.
        assertFalse(prefs.contains("key_playstore_flipit_redirect"))
    }
}

@RunWith(RobolectricTestRunner::class)
class InstallReferrerLateTest : InstallReferrerTestBase() {
    @Test
    fun aLinkFromAnInstallOlderThanAnHourIsNotFollowed() {
        // The install began two hours ago, past the hour named in the test's name.
        playStore("utm_source=news&utm_campaign=autumn&flipit=https%3A%2F%2Fflip.it%2Ftravel", 2 * 3600)
        StartHarness.launch(Intent(app, LaunchActivity::class.java))

        assertEquals("autumn", prefs.getString("campaign", null))
        assertNull(prefs.getString("key_playstore_flipit_redirect", null))
        // The read flag lives in the no-backup prefs and is set even though the link was not
        // followed.
        assertTrue(app.getSharedPreferences("flipboard_settings_no_backup", 0).getBoolean("pref_install_referrer_is_read", false))
    }
}
