/*
 * Signs in as 1001, opens MuteActivity, and checks that the server's muted domain and muted author
 * appear as rows in that order. It then unticks the first row, closes the screen, and reads the
 * user state back through the app's own API client. Only the author should remain muted.
 */
package flipboard.activities

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The muted sources and authors are the signed-in user's state on the server; the unticked ones are unmuted there when the screen closes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MuteActivityTest.App::class)
class MuteActivityTest {
    class App : ServerApp({ FlapServer().start() })

    @Test
    fun untickedSourceIsUnmutedOnTheServerWhenTheScreenCloses() {
        FlipboardManager.instance.loginUser(UserInfo().apply { userid = "1001"; success = true })
        // The settle lets the sign-in's work finish before the screen opens.
        StartHarness.settle(1000)

        val controller = Robolectric.buildActivity(MuteActivity::class.java, Intent()).setup()
        StartHarness.settle(500)
        val list = controller.get().findViewById<RecyclerView>(app.R.id.activity_mute_recyclerview)
        val rows = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
        // One list holds both kinds of entry, with the domain first and then the author.
        assertEquals(listOf("spam.example", "Lou Loud"), rows.map { it.findViewById<TextView>(app.R.id.mute_list_item_name).text.toString() })

        // rows[0] is "spam.example", the domain, so the author should stay muted.
        rows[0].findViewById<Button>(app.R.id.mute_list_item_mute).performClick()
        controller.get().finish()
        // Pausing after finish is the step that sends the changes; the settle covers the request.
        controller.pause()
        StartHarness.settle(1500)

        // blockingFirst waits on the test thread for the first reply from the same client the app
        // uses, so the assertions see what the server stored.
        val saved = FlipboardManager.instance.flapClient.client.getUserState(null).blockingFirst()
        assertEquals(listOf<String>(), saved.state.data.mutedSourceDomains)
        assertEquals(listOf("Lou Loud"), saved.state.data.getMutedAuthors().map { it.authorDisplayName })
    }
}
