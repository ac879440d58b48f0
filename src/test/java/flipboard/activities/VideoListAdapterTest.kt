/*
 * Builds video feed items from JSON and shows them in a VideoListAdapter. The adapter sits in a
 * RecyclerView set as the content of an AboutActivity. show fills the adapter with a current
 * video, related videos and a header. It then idles the main looper so the posted updates are
 * applied, and lays the list out at 1080 by 4000. Finally, it returns the list's texts in tree
 * order for the tests to check.
 */
package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.SectionActions
import flipboard.StartHarness
import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem
import flipboard.service.Section
import json.FlipmagVariables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The related-videos list shows the current video, a header, then each video, or that there are no more. */
@RunWith(RobolectricTestRunner::class)
class VideoListAdapterTest {

    /**
     * Each video has a 95-second duration, which the list shows as "01:35" (1 × 60 + 35).
     */
    private fun video(id: String, title: String): FeedItem = FlipmagVariables.fromJson(
        """{"id":"$id","type":"video","service":"flipboard","title":"$title","description":"About $title",
           "sourceURL":"https://video.example/$id","h264URL":"https://video.example/$id.mp4","duration":95,"dateCreated":1700000000}""",
        FeedItem::class.java)!!

    private fun show(current: FeedItem, related: List<FeedItem>): List<String> {
        val activity = Robolectric.buildActivity(AboutActivity::class.java, Intent()).setup().get()
        val section = Section("flipboard/topic%2Fvideo", "topic", "Video", null, null, false)
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        // SectionActions is given the current item, the list and the video context string, with
        // null for the rest.
        val actions = SectionActions(activity, null, section, null, null, current, list, null, "video", null)
        val adapter = VideoListAdapter(actions) {}
        list.adapter = adapter
        activity.setContentView(list, ViewGroup.LayoutParams(1080, 4000))
        @Suppress("UNCHECKED_CAST")
        adapter.updateItems(current, related.map { it.toVideoItem(false) as VideoUrlItem<FeedItem> }, "Related videos")
        // Updates posted to the main looper run here; without this, layout would see an empty
        // adapter.
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(1080, 4000)
        list.layout(0, 0, 1080, 4000)
        return StartHarness.texts(list)
    }

    @Test
    fun showsTheCurrentVideoAndTheRelatedOnes() {
        val texts = show(video("v-1", "Lighthouses"), listOf(video("v-2", "Harbours"), video("v-3", "Tides")))
        // The first three texts are the current video's title, its description and then the
        // header.
        assertEquals(listOf("Lighthouses", "About Lighthouses", "Related videos"), texts.take(3))
        assertTrue(texts.containsAll(listOf("Harbours", "01:35", "Tides")))
    }

    @Test
    fun withoutRelatedVideosSaysThereAreNoMore() {
        val texts = show(video("v-1", "Lighthouses"), emptyList())
        // With no related videos, the list ends with this message.
        assertEquals("No more videos", texts.last())
    }
}
