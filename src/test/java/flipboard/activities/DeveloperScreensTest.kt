/*
 * Runs the developer screens (service list, JSON explorer and layout debugger) under Robolectric
 * against a local replacement server, each started from an intent carrying the extras it reads.
 * Most tests build the screen through a controller and then read its views. Where a result arrives
 * later, from the server or after setup returns, the test polls until it shows or five seconds
 * pass, idling the main looper on each pass.
 */
package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.gui.section.SectionLinkRouter
import flipboard.model.FeedItem
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The developer screens, started with the extras they read. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeveloperScreensTest.App::class)
class DeveloperScreensTest {
    /**
     * The app reads its base URL through this lambda, and reading url is what starts the server,
     * so every test in the class shares that one started server.
     */
    class App : ServerApp({ url })
    // one server for the class: the app keeps its base URL for the life of the process
    companion object {
        private val server = FlapServer()
        private val url by lazy { server.start() }

        // Runs once, after every test of the class has finished, rather than between tests.
        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    /**
     * Starts a ServiceListActivity through create, start and resume, with each pair put as a
     * string extra, and returns the running screen.
     */
    private fun serviceList(vararg extras: Pair<String, String>): ServiceListActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ServiceListActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(ServiceListActivity::class.java, intent).setup().get()
    }

    /**
     * Asks the adapter for each position's view, so every row is read, not only those on screen; a
     * row that is not a TextView becomes the string "null".
     */
    private fun ServiceListActivity.shownTexts(): List<String> {
        val list = supportFragmentManager.findFragmentByTag("SERVICE_LIST")!!.requireView() as ListView
        return (0 until list.adapter.count).map { i ->
            (list.adapter.getView(i, null, list) as? TextView)?.text.toString()
        }
    }

    @Test
    fun serviceListShowsTheTitleAndTheSectionsOfTheItemItWasOpenedWith() {
        // The list item's JSON gives the rows: the key_title row comes first, then one row per
        // item title, so two items give three rows.
        val activity = serviceList(
            "key_account_id" to "twitter",
            "key_title" to "My lists",
            "key_section_list_item" to """{"title":"Lists","items":[{"title":"Friends"},{"title":"News"}]}""")
        assertEquals(listOf("My lists", "Friends", "News"), activity.shownTexts())
    }

    @Test
    fun serviceListTellsWhenTheServerHasNoListForThePageKey() {
        // With no key_section_list_item extra, the screen asks the server for the page key's list,
        // and the answer shows only after setup has returned.
        serviceList("key_account_id" to "twitter", "key_pagekey" to "lists", "key_title" to "My lists")
        val until = System.currentTimeMillis() + 5000
        // Each pass sleeps 50 ms and idles the main looper so that posted callbacks, the toast
        // among them, run; after 5 seconds the loop gives up and the assertion reports the latest
        // toast.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(ShadowToast.getTextOfLatestToast().toString(), ShadowToast.getTextOfLatestToast().startsWith("Unexpected response from flap"))
    }

    @Test
    fun jsonExplorerShowsTheJsonOfAnItemOfTheSection() {
        val item = FeedItem().apply { id = "item-1"; type = "post"; title = "Launch day" }
        // Registers a section holding this one item, so that JsonExplorerActivity can find it by
        // sectionId and feedItemId.
        SectionLinkRouter.createSectionLink("flipboard/synthetic/debug_section_1", "feed", "Debug", null, listOf(item))
        val intent = Intent(RuntimeEnvironment.getApplication(), JsonExplorerActivity::class.java)
            .putExtra("sectionId", "flipboard/synthetic/debug_section_1")
            .putExtra("feedItemId", "item-1")
            .putExtra("displayType", JsonExplorerActivity.DisplayType.ITEM)
        val activity = Robolectric.buildActivity(JsonExplorerActivity::class.java, intent).setup().get()
        val json = activity.findViewById<TextView>(resources.R.id.json_view)
        val until = System.currentTimeMillis() + 5000
        // The JSON text is filled in after setup returns, so the view is polled until it is no
        // longer empty.
        while (json.text.isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(json.text.toString(), json.text.contains("\"title\":\"Launch day\""))
    }

    @Test
    fun jsonExplorerClosesForASectionTheUserDoesNotHave() {
        val intent = Intent(RuntimeEnvironment.getApplication(), JsonExplorerActivity::class.java)
            .putExtra("sectionId", "flipboard/nowhere")
        // Only create is run, because the screen is expected to finish itself there when the user
        // has no section with that id.
        val activity = Robolectric.buildActivity(JsonExplorerActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun debugLayoutListsTheTemplatesAndATapPreviewsOne() {
        val activity = Robolectric.buildActivity(DebugLayoutActivity::class.java, Intent()).setup().get()
        assertEquals("Layout templates", activity.toolbar.title.toString())
        val list = activity.findViewById<ListView>(resources.R.id.template_list)
        val first = list.adapter.getView(0, null, list) as ViewGroup
        assertEquals("Name: full_page", (first.getChildAt(0) as TextView).text.toString())
        list.performItemClick(first, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The preview is looked for among the direct children of the content frame, and single()
        // fails unless exactly one of them is a TextView.
        val preview = activity.findViewById<ViewGroup>(android.R.id.content).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }
            .filterIsInstance<TextView>().single()
        assertTrue(preview.text.toString(), preview.text.contains("\"name\": \"full_page\""))
    }

    @Test
    fun theTemplatePreviewIsShownAgainAfterTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(DebugLayoutActivity::class.java, Intent()).setup()
        val list = controller.get().findViewById<ListView>(resources.R.id.template_list)
        // Row 1 is the second template, two_stacked, so a preview kept across the recreation can
        // be told apart from the first row's full_page.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val preview = controller.get().findViewById<ViewGroup>(android.R.id.content).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }
            .filterIsInstance<TextView>().single()
        assertTrue(preview.text.toString(), preview.text.contains("\"name\": \"two_stacked\""))
    }

    @Test
    fun theViewModelOfAScreenOutlivesItsRecreation() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ServiceListActivity::class.java)
            .putExtra("key_account_id", "twitter").putExtra("key_title", "My lists")
            .putExtra("key_section_list_item", """{"title":"Lists","items":[{"title":"Friends"}]}""")
        val controller = Robolectric.buildActivity(ServiceListActivity::class.java, intent).setup()
        // navFrom is set on the ViewModel that BaseActivity gets from ViewModelProvider, which
        // outlives the screen's recreation, so the new instance reads the value the old one set.
        controller.get().viewModel.navFrom = "home"
        controller.recreate()
        assertEquals("home", controller.get().viewModel.navFrom)
    }
}
