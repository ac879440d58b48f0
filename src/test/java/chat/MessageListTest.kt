/*
 * Loads support chat messages with their metas into a MessageList and checks the rows it builds.
 * The rows are user messages sorted by time, a date row between two days, and consecutive groups
 * merged into one counting row. A flagged message that is appended turns on the read indicator
 * through the MessageListView, which records only that indicator.
 */
package chat

import android.os.Looper
import app.AppContext
import common.CoreProvider
import dispatch.TaskDispatcher
import messages.DateHeader
import messages.DeliveryStatus
import messages.MessageGroup
import messages.MessageType
import messages.TimestampMessage
import messages.UserMessage
import meta.MessageMeta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The support chat's message list sorts, puts date headers between days, groups and shows the read indicator. */
@RunWith(RobolectricTestRunner::class)
class MessageListTest {
    private val storage = CoreProvider.get().keyValueStorage
    /**
     * The list and its task dispatcher share the same key-value storage.
     */
    private val list = MessageList(AppContext(storage), TaskDispatcher(storage))
    /**
     * Null until the list has called either indicator method.
     */
    private var readShown: Boolean? = null
    private val view = object : MessageListView {
        override fun hideReadIndicator() { readShown = false }
        override fun showReadIndicator() { readShown = true }
        override fun onLoadComplete() {}
        override fun onItemsChanged(start: Int, count: Int) {}
        override fun onItemsInserted(start: Int, count: Int) {}
        override fun onDataSetChanged() {}
    }

    /**
     * A sent user text message at the given time, with a receipt text set.
     */
    private fun message(id: Long, text: String, at: Long) = UserMessage(id, MessageType.USER_TEXT, text, at, DeliveryStatus.SENT).apply { receiptText = "Sent" }

    /**
     * A meta ties a message id to its place in the list and its time.
     */
    private fun meta(id: Long, position: Int, at: Long) = MessageMeta().apply { this.id = id; this.position = position; timestamp = at }

    @Test
    fun messagesAreSortedWithADateHeaderBetweenDaysAndGroupsCollapsed() {
        // One day in milliseconds, so day and 2 * day fall on different calendar days.
        val day = 86_400_000L
        // Groups 4 and 5 take positions 2 and 3, next to each other, which is what makes them
        // merge.
        val groups = listOf(MessageGroup(4, day + 2_000), MessageGroup(5, day + 3_000))
        // The messages are passed out of order, so the list's sorting is what puts them in order.
        val messages = listOf(message(3, "next day", 2 * day), message(1, "hello", day), message(2, "again", day + 1_000)) + groups
        val metas = listOf(meta(1, 0, day), meta(2, 1, day + 1_000), meta(4, 2, day + 2_000), meta(5, 3, day + 3_000), meta(3, 4, 2 * day))
        list.loadMessages(metas, messages, false, view)

        val rows = list.messages
        assertEquals(listOf("hello", "again", "next day"), rows.filterIsInstance<UserMessage>().map { it.text() })
        val hello = rows.indexOfFirst { it.text() == "hello" }
        val nextDay = rows.indexOfFirst { it.text() == "next day" }
        // Between the first day's message and the next day's there must be a date header or a
        // timestamp row.
        assertTrue(rows.subList(hello, nextDay).any { it is DateHeader || it is TimestampMessage })
        // consecutive groups of messages are one row that counts them
        assertEquals(listOf(2), rows.filterIsInstance<MessageGroup>().map { it.count })
    }

    @Test
    fun aFlaggedMessageShowsTheReadIndicator() {
        list.loadMessages(listOf(meta(1, 0, 1_000L)), listOf(message(1, "hello", 1_000L)), false, view)
        // The appended message is flagged, which is what shows the read indicator.
        list.appendNewMessages(listOf(message(2, "read", 2_000L).apply { flagged = true }))
        // Runs what the list posted to the main looper before the indicator is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, readShown)
        assertEquals("read", list.lastMessage.text())
    }

    /** Messages loaded before any meta arrived are shown all the same. */
    @Test
    fun messagesLoadedWithoutMetasAreShown() {
        // With no metas at all, the messages still show in the order given.
        list.loadMessages(emptyList(), listOf(message(1, "hello", 1_000L), message(2, "again", 2_000L)), false, view)
        assertEquals(listOf("hello", "again"), list.messages.filterIsInstance<UserMessage>().map { it.text() })
    }
}
