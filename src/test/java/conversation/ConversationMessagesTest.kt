/*
 * Sends FAQ reads and rejected confirmations through an AppContext whose base URL is a
 * SupportServer started in the field. Its preferences are backed by a key-value database. Each
 * test checks the server's records, the message's own state and the local message store. The
 * server holds three issues for token-1, and issue-old is the one with the flag true, whose send
 * fails with CONVERSATION_REOPEN_EXPIRED below. Each message gets its dispatcher and context
 * through onLoaded as soon as it is built. Every ConversationContext's auth callback appends to
 * the shared authErrors list.
 */
package conversation

import account.ParamsSource
import conversation.message.ConfirmationRejectedMessage
import conversation.message.ConversationContext
import conversation.message.FaqListMessage.FaqItem
import conversation.message.FaqListWithOptionInputMessage
import core.AppContext
import core.Preferences
import db.KeyValueDbConfig
import db.KeyValueDbHelper
import errors.ApiException
import errors.ErrorCode
import input.OptionInput.OptionItem
import issue.ConversationTarget
import kvstore.DbKeyValueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.TaskDispatcher
import supportserver.SupportServer

/** The support conversation's messages reach the support service's replacement through the SDK's request chain. */
@RunWith(RobolectricTestRunner::class)
class ConversationMessagesTest {
    private val server = SupportServer().issue("issue-1", "token-1", false).issue("pre-1", "token-1", false)
        .issue("issue-old", "token-1", true)
    private val appContext = AppContext(server.start(), "flipboard-android",
        Preferences(DbKeyValueStore(KeyValueDbHelper(RuntimeEnvironment.getApplication(), KeyValueDbConfig()))))
    /**
     * The lambda always returns profile-9, the profile_id the FAQ read is expected to carry.
     */
    private val user = ParamsSource { "profile-9" }
    private val authErrors = mutableListOf<ErrorCode>()

    /**
     * Only the error code is kept, and the handler's first argument is ignored.
     */
    private fun conversation(token: String) = ConversationContext(token) { _, code -> authErrors += code }

    /**
     * The default token-1 is the token all three server issues were created with. The message
     * holds one FAQ, faq-1, and two options, Yes and No.
     */
    private fun faqMessage(token: String = "token-1") = FaqListWithOptionInputMessage("msg-1", "Maybe these help", "in", 1L,
        conversation(token), listOf(FaqItem("faq-1", "How do I reset my password?", "From Settings.")), "Suggestions",
        "Did it help?", false, "pick one", "skip", listOf(OptionItem("Yes", "yes"), OptionItem("No", "no")))
        .apply { onLoaded(TaskDispatcher(), appContext) }

    @Test
    fun aFaqSuggestionReadIsSentOnceAndItsOptionInputKeepsTheReadFaqs() {
        val message = faqMessage()
        // The target has no issue id, only pre-1, so the read is expected to go out with
        // preissue_id pre-1.
        message.selectFaq(ConversationTarget(null, "pre-1"), user, "faq-1", "publish-1")

        val read = server.faqReads().single()
        // Only these four keys are compared, so any other field the read carries does not affect
        // the test.
        assertEquals(mapOf("preissue_id" to "pre-1", "message_id" to "msg-1", "faq_publish_id" to "publish-1", "profile_id" to "profile-9"),
            read.filterKeys { it in setOf("preissue_id", "message_id", "faq_publish_id", "profile_id") })
        assertTrue(!message.isUnread)
        assertEquals(false, (appContext.messageStore.get("msg-1") as FaqListWithOptionInputMessage).isUnread)
        // the option input's message remembers the FAQ read, as a message loaded afresh reads back
        assertEquals(arrayListOf("faq-1"), appContext.preferences.read("read_faq_msg-1"))
        assertEquals(listOf("Yes", "No"), message.copy().optionInput.options.map { it.title })

        // a second FAQ of the same suggestion is not sent again
        message.selectFaq(ConversationTarget("issue-1", null), user, "faq-2", "publish-2")
        assertEquals(1, server.faqReads().size)
    }

    @Test
    fun aRejectedConfirmationIsSentToItsIssueAndTakesTheServersCopy() {
        // The message starts with an empty id. After send it holds the id the server recorded,
        // which shows it took the server's copy.
        val message = ConfirmationRejectedMessage("", "Not solved", 5L, conversation("token-1"), 1)
            .apply { onLoaded(TaskDispatcher(), appContext) }
        message.send(user, ConversationTarget("issue-1", null))

        val sent = server.messages("issue-1").single()
        assertEquals("ncr", sent["type"].asString)
        assertEquals(sent["id"].asString, message.id)
        assertEquals(2, message.status)
        assertTrue(message.sent)
        // The message store now holds the message under that server id.
        assertEquals("Not solved", appContext.messageStore.get(message.id).body)
    }

    @Test
    fun theConfirmationsErrorPaths() {
        fun confirmation(token: String) = ConfirmationRejectedMessage("", "Not solved", 5L, conversation(token), 1)
            .apply { onLoaded(TaskDispatcher(), appContext) }

        // an empty issue id throws, as written
        assertThrows(UnsupportedOperationException::class.java) { confirmation("token-1").send(user, ConversationTarget("", "pre-1")) }

        // an issue past its reopen window: the message reaches its final status, and the error goes on
        val late = confirmation("token-1")
        val expired = assertThrows(ApiException::class.java) { late.send(user, ConversationTarget("issue-old", null)) }
        assertEquals(ErrorCode.CONVERSATION_REOPEN_EXPIRED, expired.errorCode)
        // Status still ends at 3 although send throws the expired error.
        assertEquals(3, late.status)

        // a rejected token is reported to the conversation's auth handler
        val rejected = assertThrows(ApiException::class.java) { confirmation("stale").send(user, ConversationTarget("issue-1", null)) }
        assertEquals(ErrorCode.INVALID_AUTH_TOKEN, rejected.errorCode)
        assertEquals(listOf(ErrorCode.INVALID_AUTH_TOKEN), authErrors)
        // None of the failing sends left a message on issue-1.
        assertTrue(server.messages("issue-1").isEmpty())
    }
}
