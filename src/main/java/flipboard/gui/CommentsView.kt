package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.R
import comments.ReplyState
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * The comments of an item, oldest first, under a preview of the item: each comment reads "author: text", and a
 * tap on one answers it (through the [ReplyState] of the comment editor). The comments come from the server.
 */
class CommentsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** A comment written but not sent yet, kept while its screen is recreated. */
    class CommentInput(val item: FeedItem, val text: String, val replyItem: FeedItem?)

    private lateinit var section: Section
    private lateinit var item: FeedItem
    private var replyState: ReplyState? = null
    private val preview: TextView by lazy { findViewById(R.id.comments_preview) }
    private val list: LinearLayout by lazy { findViewById(R.id.comments_list) }

    /** Shows the comments of [item] of [section]; [fromUser] is the user a reply is asked for (the editor's hint names them). */
    fun bindItem(section: Section, item: FeedItem, fromUser: String?, replyState: ReplyState, showPreview: Boolean) {
        this.section = section
        this.item = item
        this.replyState = replyState
        preview.text = item.strippedTitle
        preview.visibility = if (showPreview) View.VISIBLE else View.GONE
        showComments(false, fromUser)
    }

    fun setPreviewClickListener(listener: OnClickListener) = preview.setOnClickListener(listener)

    /** Reads the item's comments from the server and shows them; with [scrollToLast] the newest comes into view. */
    fun showComments(scrollToLast: Boolean, fromUser: String?) {
        FlipboardManager.instance.flapClient.fetchCommentary(item)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ results ->
                list.removeAllViews()
                results.firstOrNull()?.commentary?.filter { it.type == "comment" }?.forEach { list.addView(commentRow(it)) }
                if (scrollToLast) (list.parent as? ScrollView)?.post { (list.parent as ScrollView).fullScroll(View.FOCUS_DOWN) }
            }, {})
    }

    private fun commentRow(comment: Commentary): TextView = TextView(context).apply {
        text = "${comment.authorDisplayName ?: comment.authorUsername}: ${comment.text}"
        setPadding(0, 8, 0, 8)
        setOnClickListener { replyState?.replyTo(item, comment) }
    }

    companion object {
        private var commentCache: CommentInput? = null

        @JvmStatic
        fun getCommentCache(): CommentInput? = commentCache

        @JvmStatic
        fun setCommentCache(input: CommentInput?) {
            commentCache = input
        }
    }
}
