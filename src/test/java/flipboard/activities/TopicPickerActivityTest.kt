/*
 * TopicPickerTestBase shares one FlapServer and the App that starts it. open builds
 * TopicPickerActivity through setup and settles while the topics load. tags collects the visible
 * TopicTagViews. TopicPickerActivityTest picks three tags, then checks the continue button, the
 * followed sections and the next screen. TopicPickerLoadErrorTest replaces the App with one whose
 * server is stopped right after it starts, so the topic load fails.
 */
package flipboard.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.gui.TopicTagView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import resources.R

/**
 * The onboarding topic picker, against the server's recommended topics. The app's API client lives
 * as long as the process, so the failed load is a test class of its own.
 */
@Config(application = TopicPickerTestBase.App::class)
abstract class TopicPickerTestBase {
    class App : ServerApp({ server.start() })
    companion object { val server = FlapServer() }

    @After
    fun stopServer() = server.stop()

    protected fun open(): TopicPickerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TopicPickerActivity::class.java)
        // setup runs the activity through create, start and resume, so its views exist when the
        // test reads them.
        val activity = Robolectric.buildActivity(TopicPickerActivity::class.java, intent).setup().get()
        StartHarness.settle(2000)
        return activity
    }

    /**
     * Recurses through groups and keeps only visible tag views, so hidden tags are neither counted
     * nor clicked.
     */
    protected fun View.tags(): List<TopicTagView> = when (this) {
        is TopicTagView -> if (visibility == View.VISIBLE) listOf(this) else emptyList()
        is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).tags() }
        else -> emptyList()
    }

}

@RunWith(RobolectricTestRunner::class)
class TopicPickerActivityTest : TopicPickerTestBase() {
    @Test
    fun picksThreeRecommendedTopicsAndFollowsThem() {
        val picker = open()
        // Tags are keyed by their text; if two tags show the same text, associateBy keeps the last
        // one.
        val tags = picker.window.decorView.tags().associateBy { it.text.toString() }
        assertTrue(tags.keys.containsAll(listOf("Technology", "Science", "Travel")))
        val continueButton = picker.findViewById<TextView>(R.id.topic_picker_continue_button)

        tags.getValue("Technology").performClick()
        tags.getValue("Travel").performClick()
        assertFalse(continueButton.isEnabled)
        // With two of the three required tags picked, the button stays disabled and its label
        // counts what remains: 3 − 2 gives "Pick 1 more".
        assertEquals("Pick 1 more", continueButton.text.toString())

        tags.getValue("Science").performClick()
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()

        val followed = FlipboardManager.instance.user.followedSections.map { it.getRemoteId() }
        // Following is checked by remote id on the local user, in the same encoded form used to
        // open sections elsewhere in these tests.
        assertTrue(followed.containsAll(listOf("flipboard/topic%2Ftechnology", "flipboard/topic%2Ftravel", "flipboard/topic%2Fscience")))
        // nextStartedActivity returns the intent the picker started after continuing.
        val next = shadowOf(picker).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("from_first_launch", false))
    }

}

@RunWith(RobolectricTestRunner::class)
@Config(application = TopicPickerLoadErrorTest.App::class)
class TopicPickerLoadErrorTest : TopicPickerTestBase() {
    // the server's address with no server behind it
    class App : ServerApp({ server.start().also { server.stop() } })
    @Test
    fun aFailedLoadSaysSoAndOffersRetry() {
        val picker = open()
        // A failed load shows this toast and the retry button, and no tags appear.
        assertEquals("The topics could not be loaded", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.topic_picker_retry_button).visibility)
        assertTrue(picker.window.decorView.tags().isEmpty())
    }
}
