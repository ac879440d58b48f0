/*
 * Drives ShareActivity with ACTION_SEND intents. share aims the intent at the activity class,
 * applies the test's extras and launches it. views flattens the view tree so a magazine row can be
 * found by its text. The link and image tests log a user in locally and create a magazine through
 * the app's API client. They then pick that magazine in the bottom sheet and read its feed back
 * from the server to check what was flipped. The last test checks that unusable input shows the
 * share error toast and finishes the activity.
 */
package flipboard.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.io.SectionRequests
import flipboard.model.UserInfo
import flipboard.model.UserService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import resources.R
import java.io.File
import java.net.URL
import java.nio.file.Files
import org.robolectric.annotation.Config

/** A link shared from another app goes, with a caption, into one of the reader's magazines. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ShareActivityTest.App::class)
class ShareActivityTest {
    class App : ServerApp({ baseUrl })
    companion object {
        // one server for the class: the app's API client keeps the base URL it was first built with
        private val baseUrl by lazy { FlapServer().start() }
    }

    private fun share(extras: Intent.() -> Unit): Activity =
        StartHarness.launch(Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), ShareActivity::class.java).apply(extras))

    /**
     * Pre-order list of the view and all its descendants; for example, a group with two plain
     * children yields three views, the group first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aSharedLinkGoesIntoTheChosenMagazine() {
        val account = UserService().apply { service = "flipboard"; serviceID = "1001"; email = "robin@example.com" }
        // The login is built locally with no server round trip; the userid matches the account's
        // serviceID.
        FlipboardManager.instance.loginUser(UserInfo().apply { userid = "1001"; success = true; myServices = listOf(account) })
        // blockingFirst waits for the server to create the magazine, and saveMagazine adds it to
        // the user, so it exists before the share sheet lists magazines.
        val magazine = FlipboardManager.instance.flapClient.client.createMagazine("Weekend reads", null, "public").blockingFirst().magazine!!
        FlipboardManager.instance.user.saveMagazine(magazine)

        // The link sits inside other words; the feed check below expects only the URL as the
        // item's sourceURL.
        val activity = share { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "Read this https://news.example/tech/chip today") }
        val sheet = (activity as ShareActivity).bottomSheet.sheetView!!
        // The caption has leading and trailing spaces, and the feed check expects the trimmed "For
        // the weekend".
        sheet.findViewById<EditText>(R.id.share_sheet_editor).setText("  For the weekend ")
        // single requires exactly one TextView with the magazine title, so a second view with the
        // same text would fail the test.
        views(sheet).filterIsInstance<TextView>().single { it.text.toString() == "Weekend reads" }.performClick()
        StartHarness.settle(1500)

        assertEquals("Flipped into Weekend reads", ShadowToast.getTextOfLatestToast())
        // The feed is fetched straight from the server with a Section made from the magazine's
        // remote id; the test expects the flip as the first item.
        val feed = SectionRequests.fetchFeed(Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)).blockingFirst()
        assertEquals("https://news.example/tech/chip", feed.first().sourceURL)
        assertEquals("For the weekend", feed.first().plainText)
    }

    /** An image from another app is uploaded under the name the server reserves for it, and flipped as the link the server serves it at. */
    @Test
    fun aSharedImageIsUploadedIntoTheChosenMagazine() {
        val account = UserService().apply { service = "flipboard"; serviceID = "1002"; email = "sam@example.com" }
        FlipboardManager.instance.loginUser(UserInfo().apply { userid = "1002"; success = true; myServices = listOf(account) })
        val magazine = FlipboardManager.instance.flapClient.client.createMagazine("Photos", null, "public").blockingFirst().magazine!!
        FlipboardManager.instance.user.saveMagazine(magazine)
        // The image bytes come from the server's own resource and are written to a temporary PNG,
        // so they can be shared as a file Uri.
        val picture = FlapServer::class.java.getResourceAsStream("images/bees.png")!!.readBytes()
        val image = Files.createTempFile("shared", ".png").toFile().apply { writeBytes(picture) }
        // The shared file Uri is read under this granted permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

        val activity = share { type = "image/png"; putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)) }
        val sheet = (activity as ShareActivity).bottomSheet.sheetView!!
        views(sheet).filterIsInstance<TextView>().single { it.text.toString() == "Photos" }.performClick()
        StartHarness.settle(1500)

        assertEquals("Flipped into Photos", ShadowToast.getTextOfLatestToast())
        val feed = SectionRequests.fetchFeed(Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)).blockingFirst()
        // The upload's link is under the test server's /v1/uploads/ path, and fetching it returns
        // bytes, so the server serves what was uploaded.
        assertTrue(feed.first().sourceURL!!.startsWith("$baseUrl/v1/uploads/"))
        assertTrue(URL(feed.first().sourceURL).readBytes().isNotEmpty())
    }

    /** Text without a link, and a file of the app's own data, are nothing to share. */
    @Test
    fun nothingToShareGivesTheShareError() {
        // No type and no link in the text, so there is nothing to share.
        val text = share { putExtra(Intent.EXTRA_TEXT, "no link in here") }
        assertEquals(text.getString(R.string.share_error), ShadowToast.getTextOfLatestToast())
        assertTrue(text.isFinishing)

        // A file inside the app's own filesDir, shared as a file Uri.
        val ownFile = File(RuntimeEnvironment.getApplication().filesDir, "user.json").apply { writeText("{}") }
        val file = share { putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ownFile)) }
        assertEquals(file.getString(R.string.share_error), ShadowToast.getTextOfLatestToast())
        assertTrue(file.isFinishing)
        // Exactly two toasts, one for each refused share, so neither case showed any other toast
        // before finishing.
        assertEquals(2, ShadowToast.shownToastCount())
    }
}
