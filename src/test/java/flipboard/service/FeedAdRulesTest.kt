package flipboard.service

import flipboard.service.FlintTestApp.Companion.TECHNOLOGY
import flipboard.service.FlintTestApp.Companion.TRAVEL
import flipboard.service.FlintTestApp.Companion.flint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the feed's ads rest on: the pacing between ads, and a feed that Flint has no ad for. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlintTestApp::class)
class FeedAdRulesTest {
    @Test
    fun adsKeepThePacingAndAFeedWithoutAdsGoesOn() {
        // no fill: the request is made, no ad row comes, every story shows
        val travel = FlintTestApp.rows(FlintTestApp.openAndScroll(TRAVEL))
        assertTrue(flint.placementRequests().any { it["section_id"] == TRAVEL })
        // Twelve items, as FlintTestApp seeds for each of the two sections.
        assertEquals(List(12) { "item" }, travel)

        // pacing: each finished request lets the next one go, and ads stand at least three items apart
        val technology = FlintTestApp.rows(FlintTestApp.openAndScroll(TECHNOLOGY))
        // Splits the rows at each ad and counts the items before it. The text after the last ad is
        // dropped. Example: item,item,item,ad: A,item,item,item,item,ad: B,item gives [3, 4].
        val gaps = technology.joinToString(",").split(Regex(",?ad: [^,]*,?")).dropLast(1).map { it.split(",").count { row -> row == "item" } }
        assertTrue("ads in $technology", gaps.size >= 2)
        assertTrue("ads in $technology", gaps.all { it >= 3 })
        assertEquals(listOf("ad: Solar panels for your balcony", "ad: A folding bike that fits under a desk"),
            technology.filter { it.startsWith("ad") }.take(2))
    }
}
