/*
 * Tests the issue-report screen against a local issue server seeded with two users. Before each
 * test, the app's settings point the report's base URL at that server. open() calls
 * ReportIssueActivity.launch with no section and builds the activity from the intent it fired. The
 * first test finds a reporter by search, picks an area, fills in summary and description and
 * sends. It then polls the server for the created issue, checks its fields and attachments, and
 * closes the success dialog. The second test sends an empty form and checks that each field
 * reports it is required and that no issue was created.
 */
package flipboard.jira

import android.os.Looper
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import jiraserver.JiraServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.R

/** The issue report, started by its launch(), against the issue tracker's replacement. */
@RunWith(RobolectricTestRunner::class)
class ReportIssueActivityTest {
    // one server for the class: the app keeps its preferences and clients for the life of the process
    companion object {
        /**
         * The reporter search in the first test finds its match among these two users.
         */
        private val server = JiraServer().apply {
            addUser("u-1", "Alice Reporter")
            addUser("u-2", "Bob Builder")
        }
        private val url by lazy { server.start() }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Before
    fun pointAtServer() {
        // commit() writes synchronously, so the override is stored before open() builds the
        // screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_jira_base_url_override", url).commit()
    }

    private fun open(): ReportIssueActivity {
        val app = RuntimeEnvironment.getApplication()
        // All-null arguments open the screen without a section, which the first test checks
        // through the missing section file and feed line.
        ReportIssueActivity.launch(app, null, null, null, null)
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(ReportIssueActivity::class.java, intent).setup().get()
    }

    /**
     * Polls every 50 ms for up to 30 seconds, idling the main looper between polls so that results
     * posted to the main thread are handled; check throws with the message on timeout.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun aReporterFoundBySearchFilesTheIssueWithItsAttachments() {
        val activity = open()
        val reporter = activity.findViewById<AutoCompleteTextView>(R.id.reporterField)
        reporter.setText("ali")
        // Of the two users, only Alice Reporter matches "ali", so the adapter holds one entry; the
        // listener is then called for position 0, as a pick would.
        waitFor("the reporter search") { reporter.adapter?.count == 1 }
        assertEquals("Alice Reporter", reporter.adapter.getItem(0))
        reporter.onItemClickListener.onItemClick(null, null, 0, 0)
        assertEquals("Alice Reporter", activity.findViewById<android.view.ViewGroup>(R.id.reporterChipGroup).getChildAt(0).let { (it as Chip).text })

        val area = activity.findViewById<AutoCompleteTextView>(R.id.areaField)
        // The area is picked at position 0 without typing; the issue's first component must then
        // be the client component's id.
        area.onItemClickListener.onItemClick(null, null, 0, 0)
        activity.findViewById<TextView>(R.id.summaryView).text = "Feed does not load"
        activity.findViewById<TextView>(R.id.descriptionView).text = "Opened the home feed, it stays blank."
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()

        // The issue is looked up under the key FL-1, and both it and at least one attachment must
        // exist before the fields are read.
        waitFor("the upload") { server.issue("FL-1") != null && server.attachments("FL-1").isNotEmpty() }
        val fields = server.issue("FL-1").getAsJsonObject("fields")
        assertEquals("Feed does not load", fields.get("summary").asString)
        assertEquals("u-1", fields.getAsJsonObject("reporter").get("id").asString)
        assertEquals(IssueComponent.CLIENT.componentId, fields.getAsJsonArray("components")[0].asJsonObject.get("id").asString)
        // startsWith allows text appended after the description; the check below rules out the
        // feed line in it.
        assertTrue(fields.get("description").asString.startsWith("Opened the home feed, it stays blank."))
        val names = server.attachments("FL-1").map { it.filename }
        assertTrue(names.toString(), names.containsAll(listOf("config.json", "globalPrefs.json", "log.txt", "network.json")))
        // opened without a section: no feed line and no section file
        assertTrue(names.toString(), !names.contains("selectedSection.json") && !fields.get("description").asString.contains("[Feed ID]"))
        // Any showing AppCompat AlertDialog ends the wait.
        waitFor("the success dialog") { org.robolectric.shadows.ShadowDialog.getShownDialogs().any { it.isShowing && it is androidx.appcompat.app.AlertDialog } }
        // the upload's dialog is closed and nothing asks to discard the report; the success dialog's OK ends the screen
        val shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }
        // Exactly one dialog may still be showing.
        assertEquals(1, shown.size)
        (shown.single() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work that the button posted, so the screen is finishing when checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sendingAnEmptyFormSaysEachFieldIsRequired() {
        val activity = open()
        // An empty send must set the same required error on all four layouts.
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()
        val required = activity.getString(R.string.issue_report_required_error)
        for (id in listOf(R.id.reporterLayout, R.id.areaLayout, R.id.summaryLayout, R.id.descriptionLayout)) {
            assertEquals(required, activity.findViewById<TextInputLayout>(id).error)
        }
        // No issue is stored under FL-2 after the empty send.
        assertEquals(null, server.issue("FL-2"))
    }
}
