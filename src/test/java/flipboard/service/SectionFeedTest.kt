/*
 * Starts the home carousel against a FlapServer whose seed gains a Plain topic, made the first
 * default favorite, with two items. Those items carry only id, type, service, title, excerptText
 * and sourceURL. The test collects every text on the home screen and checks that both titles show
 * and that the feed-error text does not.
 */
package flipboard.service

import com.google.gson.JsonParser
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.gui.board.HomeCarouselActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.annotation.Config

/** A section's feed from the server, as the home carousel loads it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SectionFeedTest.App::class)
class SectionFeedTest {
    class App : ServerApp({ server.start() })
    companion object {
        private val server = FlapServer(JsonParser.parseString(Files.readString(Path.of("stubs/flapserver/seed.json"))).asJsonObject.apply {
            // Replacing index 0 rather than appending puts Plain first among the favorites the
            // home screen loads.
            getAsJsonArray("defaultFavorites").set(0, JsonParser.parseString("\"flipboard/topic%2Fplain\""))
            getAsJsonArray("sections").add(JsonParser.parseString(
                """{"remoteid":"flipboard/topic%2Fplain","feedType":"topic","title":"Plain","service":"flipboard","items":["p-1","p-2"]}"""))
            for (n in 1..2) {
                // Each item leaves out date, domain, author, image and hash, which is the case the
                // test covers.
                getAsJsonArray("items").add(JsonParser.parseString(
                    """{"id":"p-$n","type":"post","service":"flipboard","title":"Plain $n","excerptText":"x","sourceURL":"https://a.example/$n"}"""))
            }
        })
    }

    @After
    fun stopServer() = server.stop()

    private fun start(): List<String> {
        val home = StartHarness.launch(HomeCarouselActivity.createIntentWithAction(RuntimeEnvironment.getApplication(), "startup"))
        return StartHarness.texts(home.window.decorView)
    }

    /** Items that carry only the required fields (no date, domain, author, image, hash) still show. */
    @Test
    fun itemsWithoutOptionalFieldsShow() {
        val texts = start()

        assertTrue(texts.containsAll(listOf("Plain 1", "Plain 2")))
        // A failed parse would show this text instead of the items, so its absence is checked
        // separately.
        assertFalse("The feed could not be loaded" in texts)
    }
}
