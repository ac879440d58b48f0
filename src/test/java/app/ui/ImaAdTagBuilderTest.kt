/*
 * Builds the pre-roll tag for a video of a section, first with no tag in the app config and then
 * with a server tag. It reads the built tag back as a URI and checks the custom parameters and the
 * description URL.
 */
package app.ui

import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pre-roll tag: the server's VAST tag with the section's and the video's targeting added to its own. */
@RunWith(RobolectricTestRunner::class)
class ImaAdTagBuilderTest {
    @Test
    fun tagCarriesTheTargetingAndNoTagMeansNoPreroll() {
        val section = Section("flipboard/topic%2Fspace", "topic", "Space", "flipboard", null, false)
        val video = FeedItem().apply { id = "v-1"; type = "video"; duration = 95; sourceURL = "https://video.example/launch" }

        // No tag in the config yet, so there is no pre-roll.
        assertNull(ImaAdTagBuilder.buildPrerollTag(section, video, null, null))

        // The tag's cust_params already holds "plan%3Dbasic", which must survive next to the added
        // targeting.
        AppConfig.current().prerollVideoAdTag = "https://ads.example/vast?iu=%2F1%2Fvideo&cust_params=plan%3Dbasic&description_url=%5Bplaceholder%5D"
        val tag = ImaAdTagBuilder.buildPrerollTag(section, video, null, null)!!
        // getQueryParameter decodes the value once, so "plan%3Dbasic" becomes "plan=basic" before
        // the split on "&" and "=".
        val params = tag.getQueryParameter("cust_params")!!.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        assertEquals("basic", params["plan"])
        assertEquals("flipboard/topic%2Fspace", params["section_id"])
        assertEquals("s", params["video_duration"])
        assertTrue(params.containsKey("ad_position"))
        // The description_url that the server's tag had is replaced by the video's source URL.
        assertEquals("https://video.example/launch", tag.getQueryParameter("description_url"))
    }
}
