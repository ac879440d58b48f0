package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.activities.FlipboardActivity
import flipboard.model.MentionLink

/**
 * The caption and comment editor: text that can mention users of a service. The mentions are the users picked
 * for the text; the text is sent stripped of the whitespace around it.
 */
class FLMentionEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FLEditText(context, attrs) {
    private val mentions = ArrayList<MentionLink>()
    private var service: String? = null

    /** Takes the mentions of this editor from the users of [service]. */
    fun init(activity: FlipboardActivity, service: String, replyState: Any?) {
        this.service = service
    }

    fun getMentions(): List<MentionLink> = ArrayList(mentions)

    /** Forgets the users mentioned so far (the text was sent or dropped). */
    fun resetMentions() = mentions.clear()

    fun getStrippedText(): String = text?.toString()?.trim().orEmpty()
}
