package flipboard.gui.board

import com.google.gson.JsonParser
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.UpdateAccountActivityTest
import flipboard.gui.HomeCarouselPresenter
import flipboard.model.TopicInfo
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import resources.R

/** The home carousel opens with the sections the server holds for the reader, and their items. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HomeCarouselActivityTest.App::class)
class HomeCarouselActivityTest {
    class App : ServerApp({ baseUrl })
    companion object {
        // one server for the class: the app's API client keeps the base URL it was first built with.
        // A home holds three sections here: the seed's reader's home is full, a guest's (two sections) is not.
        private val baseUrl by lazy {
            FlapServer(JsonParser.parseString(Files.readString(Path.of("stubs/flapserver/seed.json"))).asJsonObject.apply {
                addProperty("maxFavorites", 3)
            }).start()
        }
    }

    @Test
    fun homeShowsTheReadersSectionsWithTheirItems() {
        val home = StartHarness.launch(HomeCarouselActivity.createIntentWithAction(RuntimeEnvironment.getApplication(), "startup"))

        val texts = StartHarness.texts(home.window.decorView).map { it.lowercase() }
        // a guest's home: the server's default favorites, the first one open on its items
        assertTrue(texts.containsAll(listOf("cover stories", "technology", "science")))
        assertTrue("a smaller chip that runs cooler" in texts)
        assertFalse("travel" in texts)
    }

    /** A board made from a topic when the reader's home is full on the server: the reader is offered to make room. */
    @Test
    fun aBoardForAFullHomeOffersToMakeRoom() {
        UpdateAccountActivityTest.signInAsReader("reader", "flipper1")
        val home = StartHarness.launch(HomeCarouselActivity.createIntentWithAction(RuntimeEnvironment.getApplication(), "startup"))
        val presenter = HomeCarouselActivity::class.java.getDeclaredField("homeCarouselPresenter").apply { isAccessible = true }.get(home) as HomeCarouselPresenter

        presenter.onTopicSelected(TopicInfo("flipboard/topic%2Fspace", "Space", "flipboard", "topic"))
        StartHarness.settle()
        val dialog = StartHarness.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(dialog.toString(), dialog.contains(home.getString(R.string.favorites_full_alert_title)))
    }
}
