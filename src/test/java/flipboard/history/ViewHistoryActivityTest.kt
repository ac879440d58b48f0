/*
 * Exercises the view-history screen in Robolectric, using the real history database. Three items
 * go in through ViewHistoryHelper, one at a time, and each insert is waited for in the database.
 * The screen is then built from the intent that ViewHistoryActivity.start fired. Its rows are read
 * after forcing a layout of the list. The test checks that rows run newest first, that a search
 * narrows them, and that clearing happens only after the confirmation dialog's positive button.
 */
package flipboard.history

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.viewhistory.ViewHistoryHelper
import flipboard.model.FeedItem
import json.FlipmagVariables
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The view history, with the entries that the item screens add, its search and its clearing. */
@RunWith(RobolectricTestRunner::class)
class ViewHistoryActivityTest {

    /**
     * Builds a FeedItem from JSON carrying only type, id, title, source domain and source URL; the
     * !! makes a null parse fail the test.
     */
    private fun item(id: String, title: String, domain: String): FeedItem = FlipmagVariables.fromJson(
        """{"type":"post","id":"$id","title":"$title","sourceDomain":"$domain","sourceURL":"https://$domain/$id"}""",
        FeedItem::class.java)!!

    /**
     * Polls the condition every 50 ms for up to 30 seconds, idling the main looper between polls
     * so that work posted to the main thread runs. When time runs out, check throws
     * IllegalStateException with the given message.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Blocks on the suspend DAO call and returns the stored entries; the test uses only the list's
     * size.
     */
    private fun stored() = runBlocking { ViewHistoryDatabase.getInstance().getHistoryDao().getItems(1, true, 100) }

    /**
     * Flattens a view tree depth first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Measures and lays out the single RecyclerView at 1080 by 1920 so that it creates its visible
     * rows, then returns the first TextView text of each row. single() fails if there is no
     * RecyclerView, or more than one.
     */
    private fun ViewHistoryActivity.shown(): List<String> {
        val list = views(window.decorView).filterIsInstance<androidx.recyclerview.widget.RecyclerView>().single()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { views(list.getChildAt(it)).filterIsInstance<TextView>().first().text.toString() }
    }

    @Test
    fun viewedItemsAreListedNewestFirstSearchedAndClearedAfterConfirming() {
        // Entry i must be stored, making i + 1 rows, before entry i + 1 is inserted. The order
        // expected below is the reverse of insertion: index 2, then 1, then 0.
        for ((i, entry) in listOf("Kotlin coroutines explained" to "dev.example", "Alpine lakes" to "travel.example", "Kotlin 2.1 released" to "news.example").withIndex()) {
            ViewHistoryHelper.createAndInsertViewHistoryItem(item("item-$i", entry.first, entry.second))
            waitFor("entry $i stored") { stored().size == i + 1 }
            Thread.sleep(5)
        }

        val app = RuntimeEnvironment.getApplication()
        ViewHistoryActivity.start(app, "profile_icon_button")
        // The activity is built from the intent that start fired, and setup() takes it through
        // create, start and resume.
        val activity = Robolectric.buildActivity(ViewHistoryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitFor("the history rows") { activity.shown().size == 3 }
        assertEquals(listOf("Kotlin 2.1 released", "Alpine lakes", "Kotlin coroutines explained"), activity.shown())

        // Typing "kotlin" keeps both titles that contain "Kotlin", so the match ignores case, and
        // the rows keep the newest-first order.
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text == "Search" }.performClick()
        views(activity.window.decorView).filterIsInstance<EditText>().single().setText("kotlin")
        waitFor("the search results") { activity.shown().size == 2 }
        assertEquals(listOf("Kotlin 2.1 released", "Kotlin coroutines explained"), activity.shown())

        // The clear button is found by its string resource; pressing it only opens the dialog, so
        // all three rows are still stored before confirming.
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text == activity.getString(resources.R.string.clear_history_button) }.performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(3, stored().size)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Once the database is empty, the empty-state text must be among the visible TextViews.
        waitFor("the history cleared") { stored().isEmpty() }
        assertTrue(views(activity.window.decorView).filterIsInstance<TextView>().any {
            it.isShown && it.text == activity.getString(resources.R.string.view_history_empty)
        })
    }
}
