/*
 * Forwards a comm item to UserCommsManager.showUserComm, passing the accept, dismiss and
 * link-click callbacks through unchanged; the anchor view may be null.
 */
package app.ui

import android.app.Activity
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem

internal class ItemClickHandler(private val activity: Activity, private val view: View?, private val onAction: ((String?, Int?) -> Unit)?, private val onDone: (() -> Unit)?, private val onLinkClick: ((FlipboardActivity, String?) -> Unit)?) :
    (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        UserCommsManager.showUserComm(item, activity, view, onAccept = onAction, onDismiss = onDone, onLinkClick = onLinkClick)
    }

}
