/*
 * Checks, on a large-tablet configuration, that a magazine section opens on its cover. Before
 * launch, the magazine's feed is fetched from the local test server and passed to
 * createSectionLink. The test then launches SectionActivity for the same remote id and checks the
 * visible texts. It also checks that the bottom gradient sits flush with the bottom of its
 * enclosing SectionCover.
 */
package flipboard.gui.section

import android.view.View
import app.resources.IdRes
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.SectionActivity
import flipboard.gui.section.cover.SectionCover
import flipboard.io.SectionRequests
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A magazine whose feed starts with its cover item, made on the device with its items already in it (as
 * SectionLinkRouter.createSectionLink makes it), flips open on its cover, its shading gradient along the cover's bottom.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SectionCoverTest.App::class, qualifiers = "sw720dp-w1280dp-h800dp")
class SectionCoverTest {
    /**
     * The shared server is stopped by stopServer after each test.
     */
    class App : ServerApp({ server.start() })
    companion object { private val server = FlapServer() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun magazineOpensOnItsCover() {
        val remoteId = "flipboard/magazine%2Fm902"
        // blockingFirst waits for the first emission of the feed request, so the items exist
        // before the section link is made from them.
        val items = SectionRequests.fetchFeed(SectionLinkRouter.createSection(remoteId, "magazine", "Ocean notes", "flipboard"))
            .blockingFirst()
        SectionLinkRouter.createSectionLink(remoteId, "magazine", "Ocean notes", null, items)

        val screen = StartHarness.launch(SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            remoteId, "test", null, null, false, null))

        val texts = StartHarness.texts(screen.window.decorView)
        // The cover's title must be shown and a later story's title must not be shown. Passing
        // texts as the message lists everything shown if this fails.
        assertTrue(texts.toString(), texts.contains("What the tide brings in") && !texts.contains("Bees count, and now we know how"))
        val gradient = screen.window.decorView.findViewById<View>(IdRes.sectionCoverBottomGradient)
        // Walks up the gradient's ancestors to the nearest SectionCover; first() throws if there
        // is none.
        val cover = generateSequence(gradient.parent) { it.parent }.filterIsInstance<SectionCover>().first()
        // The gradient's bottom is at the cover's height, and its top is that height minus its own
        // height. For example, with a cover 800 tall and a gradient 200 tall, the top is 600.
        assertEquals(cover.height, gradient.bottom)
        assertEquals(cover.height - gradient.measuredHeight, gradient.top)
    }
}
