package flipboard.service

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.cynono.NativeAdItem
import app.cynono.SectionFeedAdapter
import flipboard.StartHarness
import flipboard.service.FlintTestApp.Companion.TECHNOLOGY
import flipboard.service.FlintTestApp.Companion.flap
import flipboard.service.FlintTestApp.Companion.flint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A section feed asks Flint for an ad, places it at the pacing, shows it, reports its impression, and the reader reports the ad. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlintTestApp::class)
class SectionFeedAdsTest {
    @Test
    fun adFromFlintIsPlacedShownCountedAndReported() {
        val list = FlintTestApp.openAndScroll(TECHNOLOGY)

        // placed after three items (the pacing the server's config gives)
        val rows = FlintTestApp.rows(list)
        // The three rows just before the first ad are items.
        assertEquals(List(3) { "item" }, rows.take(rows.indexOfFirst { it.startsWith("ad") }).takeLast(3))
        assertEquals("ad: Solar panels for your balcony", rows.first { it.startsWith("ad") })
        // The first placement request carries the section's remote id.
        assertEquals(TECHNOLOGY, flint.placementRequests().first()["section_id"])

        // its view shows the ad, and its impression reached the ad server
        val position = (list.adapter as SectionFeedAdapter).items.indexOfFirst { it is NativeAdItem }
        // The ad's view holder exists only once its row is scrolled into view and bound.
        list.scrollToPosition(position)
        StartHarness.settle(500)
        val adView = list.findViewHolderForAdapterPosition(position)!!.itemView
        assertTrue(StartHarness.texts(adView).containsAll(listOf("Solar panels for your balcony", "Sunny Roofs")))
        // At least one impression, counted by ad id.
        assertTrue(flint.eventCount("ad-solar", "impression") >= 1)

        // report-ad: a long press offers the reasons, the chosen one goes to the server
        adView.performLongClick()
        StartHarness.settle(200)
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Offensive")
        StartHarness.settle(1000)
        val report = flap.adReports().single()
        assertEquals(TECHNOLOGY, report["section"])
        assertEquals("1", report["queryId"])
        assertEquals("offensive", report["type"])
    }

    /**
     * Clicks the nearest view with a click listener, the TextView itself or one of its parents,
     * whose text equals the given text exactly. Returns whether such a text was found.
     */
    private fun click(view: View, text: String): Boolean = when {
        view is TextView && view.text.toString() == text -> { (generateSequence(view as View) { it.parent as? View }.first { it.hasOnClickListeners() }).performClick(); true }
        view is ViewGroup -> (0 until view.childCount).any { click(view.getChildAt(it), text) }
        else -> false
    }
}
