package app.chat

import ae.SuggestionItem
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import ee.SearchResultsListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 42: the support FAQ search shows at most three suggestions, with the query's terms of 3 letters or more highlighted. */
@RunWith(RobolectricTestRunner::class)
class SearchResultsFragmentTest {

    @Test
    fun showsThreeSuggestionsHighlightsLongTermsAndReportsTheTappedOne() {
        val suggestions = ArrayList((1..5).map { SuggestionItem("$it", "Reset my password $it", listOf("password", "my"), arrayListOf("section-$it")) })
        var clicked: Pair<String, List<*>>? = null
        val listener = object : SearchResultsListener {
            override fun onSuggestionClicked(suggestionId: String, suggestionIds: ArrayList<*>?) { clicked = suggestionId to suggestionIds!! }
            override fun onNewConversation() {}
        }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SearchResultsFragment.newInstance(Bundle().apply { putParcelableArrayList("search_fragment_results", suggestions) }, listener)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()

        val list = fragment.requireView() as RecyclerView
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals("Search results", activity.title)
        assertEquals(3 + 2, list.adapter!!.itemCount) // header, three suggestions, footer
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView as TextView
        val spans = (row.text as Spanned).let { text -> text.getSpans(0, text.length, BackgroundColorSpan::class.java).map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) } }
        assertEquals(listOf("password"), spans)

        row.performClick()
        assertEquals("1" to listOf("section-1"), clicked)
    }
}
