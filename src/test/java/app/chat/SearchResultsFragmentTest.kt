/*
 * Drives the support flow from the settings screen and checks three things. It checks the FAQ
 * suggestions listed for a typed question, the highlighting of the question's words in the first
 * suggestion, and what the support service holds after the reader opens an FAQ and answers No.
 * Each step's result is used as the activity now in front, which the later steps and assertions
 * then read.
 */
package app.chat

import android.content.Intent
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import flipboard.AppStart
import flipboard.StartHarness
import flipboard.preference.FLPreferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * From Settings → Support: the question's FAQ suggestions (three at most, the terms of 3 letters or
 * more highlighted), then the conversation, whose FAQ read and rejected confirmation reach the support service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppStart.StartApp::class)
class SearchResultsFragmentTest {

    @Test
    fun supportFromSettingsSuggestsFaqsAndTheConversationReachesTheService() {
        // The steps go to the support screen, type the question and search, and each one passes on
        // the screen it ended on.
        val settings = StartHarness.launch(Intent(RuntimeEnvironment.getApplication(), FLPreferenceActivity::class.java))
        val screen = StartHarness.step(settings, "tap", "Help and support")
        StartHarness.step(screen, "type", "Why can't I log in to my account")
        StartHarness.step(screen, "tap", "Search")

        // The screen's one fragment has the list itself as its root view, so any second fragment
        // would make single() throw.
        val list = (screen as FragmentActivity).supportFragmentManager.fragments.single().requireView() as RecyclerView
        assertEquals("Search results", screen.title)
        // Adapter positions 0 and itemCount - 1 are left out, so only the rows between them are
        // read, and each of those must already be laid out or the !! fails.
        val rows = (1..list.adapter!!.itemCount - 2).map { list.findViewHolderForAdapterPosition(it)!!.itemView as TextView }
        assertEquals(listOf("Why can't I sign in to my account?", "How do I change the email of my account?", "How do I delete my account?"),
            rows.map { it.text.toString() })
        // Of the question's words, "log" has 3 letters but is not in this title, and "I", "in",
        // "to" and "my" are shorter than 3 letters, so "Why", "can" (from "can't") and "account"
        // are the only highlighted words.
        val first = rows[0].text as Spanned
        assertEquals(setOf("Why", "can", "account"),
            first.getSpans(0, first.length, BackgroundColorSpan::class.java).map { first.substring(first.getSpanStart(it), first.getSpanEnd(it)) }.toSet())

        StartHarness.step(screen, "tap", "Contact us")
        StartHarness.step(screen, "tap", "How do I delete my account?")
        StartHarness.step(screen, "tap", "No")
        val texts = StartHarness.texts(screen.window.decorView)
        assertTrue(texts.containsAll(listOf("Why can't I log in to my account", "These answers may help", "Settings, Account, Delete account. This cannot be undone.")))
        assertEquals(2, texts.count { it == "No" }) // the option, and the answer sent
        assertEquals(1, texts.count { it.matches(Regex("\\w+day, \\w+ \\d+, \\d{4}")) }) // the one issue's messages of one day: one date row
        // In the order sent, the service has the typed question as text and then the entry for the
        // No answer, and it has one FAQ read, of the opened answer.
        val support = AppStart.StartApp.support
        assertEquals("p-104", support.faqReads().single()["faq_publish_id"])
        assertEquals(listOf("txt", "ncr"), support.messages(support.issueIds().single()).map { it["type"].asString })
    }
}
