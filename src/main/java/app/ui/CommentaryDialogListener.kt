/*
 * Confirmation handler for reporting a comment. On the positive button it reports the commentary
 * through SocialActions, with the section, item and clicked view, and then tells
 * flagCommentListener. Only the positive button is overridden here.
 */
package app.ui

import android.view.View
import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.Section

class CommentaryDialogListener(
    private val commentary: Commentary,
    private val section: Section,
    private val feedItem: FeedItem,
    private val clickedView: View,
    private val flagCommentListener: SocialActions.FlagCommentListener
) : DialogCallback() {

    override fun onPositiveClick(fragment: DialogFragment) {
        SocialActions.reportComment(commentary, section, feedItem, clickedView)
        flagCommentListener.onFlagComment()
    }
}
