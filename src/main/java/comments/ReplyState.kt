package comments

import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem

/**
 * What the comment in [input] answers: the item ([replyItem], null for the item shown), or the comment
 * [replyComment] of it, which the comment list picks with [replyTo].
 */
class ReplyState(private val input: FLMentionEditText) {
    var replyItem: FeedItem? = null
    var replyComment: Commentary? = null
        private set
    var mode = ReplyMode.REPLY_TO_ITEM
        private set

    /** The next comment answers [comment] on [item]; the editor takes the focus and names its author. */
    fun replyTo(item: FeedItem, comment: Commentary) {
        replyItem = item
        replyComment = comment
        mode = ReplyMode.REPLY_TO_COMMENT
        input.hint = comment.authorDisplayName?.let { "@$it" }
        input.requestFocus()
    }
}
