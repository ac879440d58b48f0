package flipboard.service

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flapserver.FlapServer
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

/** Job 6: a section's feed from the server, as the home carousel loads it. */
@RunWith(RobolectricTestRunner::class)
class SectionFeedTest {
    private lateinit var server: FlapServer

    @After
    fun stopServer() = server.stop()

    private fun seed(): JsonObject = JsonParser.parseString(Files.readString(Path.of("stubs/flapserver/seed.json"))).asJsonObject

    private fun start(seed: JsonObject): List<String> {
        server = FlapServer(seed)
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", server.start())
            .putLong("first_launch_time", 1L)
            .commit()
        val home = StartHarness.launch(HomeCarouselActivity.createIntentWithAction(RuntimeEnvironment.getApplication(), "startup"))
        return StartHarness.texts(home.window.decorView)
    }

    /** Items that carry only the required fields (no date, domain, author, image, hash) still show. */
    @Test
    fun itemsWithoutOptionalFieldsShow() {
        val seed = seed()
        val favorites = seed.getAsJsonArray("defaultFavorites")
        favorites.set(0, JsonParser.parseString("\"flipboard/topic%2Fplain\""))
        seed.getAsJsonArray("sections").add(JsonParser.parseString(
            """{"remoteid":"flipboard/topic%2Fplain","feedType":"topic","title":"Plain","service":"flipboard","items":["p-1","p-2"]}"""))
        for (n in 1..2) {
            seed.getAsJsonArray("items").add(JsonParser.parseString(
                """{"id":"p-$n","type":"post","service":"flipboard","title":"Plain $n","excerptText":"x","sourceURL":"https://a.example/$n"}"""))
        }

        val texts = start(seed)

        assertTrue(texts.containsAll(listOf("Plain 1", "Plain 2")))
        assertFalse("The feed could not be loaded" in texts)
    }
}
