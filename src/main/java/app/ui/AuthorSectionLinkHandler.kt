/*
 * Shows an author follow prompt for a section link. The item's accept value is filled with the
 * link's remote id and its title with the link's title. On accept, a short snackbar is shown,
 * built from the follow-format string and the link title.
 */
package app.ui

import android.view.View
import com.google.android.material.snackbar.Snackbar
import app.resources.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsItem
import util.StringFormatter

internal class AuthorSectionLinkHandler(private val link: FeedSectionLink, private val activity: FlipboardActivity, private val view: View) :
    (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        val accept : String? = item.acceptButtonAction?.value?.let {
            UserCommsManager.formatString(it, link.remoteid)
        }
        val title : String? = UserCommsManager.formatString(item.title, link.title)
        // Only shown when both the accept value and the title resolve to visible text
        if (!accept.isNullOrBlank() && !title.isNullOrBlank()) {
            // The two values passed to onAccept are ignored; only the confirmation snackbar runs.
            UserCommsManager.showUserComm(item, activity, view, accept, title, onAccept = { _, _ ->
                SnackbarHelper.show(view, StringFormatter.format(activity.getString(StringRes.authorFollowFormat), link.title), Snackbar.LENGTH_SHORT)
            })
        }
    }
}
