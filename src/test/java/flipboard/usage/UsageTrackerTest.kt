/*
 * Checks that usage events reach the FlapServer's usage endpoint. serve waits for the config
 * refresh so the usage URL from the server's config is known, then settles briefly. One test
 * launches the app, submits an enter event, and matches its section id and the tracker's session
 * id. The other stops the server before submitting and expects the batch in usage-events.json. It
 * then restarts the server on the same port, signals that the network is back, and expects that
 * one event delivered and the file gone.
 */
package flipboard.usage

import android.content.Intent
import app.usage.UsageTracker
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.LaunchActivity
import flipboard.service.AppConfig
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The usage events of a screen go in a batch to the usage URL that the server's config names. */
@Config(application = UsageTestBase.App::class)
abstract class UsageTestBase {
    class App : ServerApp({ server.start() }, launched = false)
    companion object { val server = FlapServer() }
    protected val app get() = RuntimeEnvironment.getApplication()

    protected fun serve() {
        AppConfig.refresh().blockingLast()
        StartHarness.settle(100)
    }
}

@RunWith(RobolectricTestRunner::class)
class UsageTrackerTest : UsageTestBase() {

    @Test
    fun anEventOfTheStartedAppReachesTheServer() {
        serve()
        StartHarness.launch(Intent(app, LaunchActivity::class.java))
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, "flipboard/topic%2Ftravel").submit()
        StartHarness.settle()
        // single also fails if the enter event reached the server more than once.
        val event = server.usageEvents().single { it["event_action"].asString == "enter" }
        assertEquals("flipboard/topic%2Ftravel", event.getAsJsonObject("event_data")["section_id"].asString)
        // The session id comes from the same tracker instance that sent the batch, so the two must
        // match.
        assertEquals(UsageTracker.instance.sessionId, event.getAsJsonObject("properties")["session_id"].asString)
        server.stop()
    }
}

@RunWith(RobolectricTestRunner::class)
class UsageResendTest : UsageTestBase() {
    @Test
    fun aBatchThatFailsIsKeptAndSentWhenTheNetworkIsBack() {
        serve()
        // Worked: a base URL ending in :8123 gives 8123, so the restart keeps the URL the config
        // named. This only works if the base URL ends with its port.
        val port = server.baseUrl().substringAfterLast(':').toInt()
        server.stop()
        UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.item).submit()
        val cache = File(app.filesDir, "usage-events.json")
        StartHarness.settle()
        // The failed send left the batch on disk, so the event's action is found in the file.
        assertTrue(cache.readText().contains("\"share\""))

        server.start(port)
        // This call is what prompts the tracker to send the kept batch again.
        UsageTracker.instance.networkBecameAvailable()
        StartHarness.settle()
        assertEquals(listOf("share"), server.usageEvents().map { it["event_action"].asString })
        // The cache file is deleted once the batch is delivered.
        assertFalse(cache.exists())
        server.stop()
    }
}
