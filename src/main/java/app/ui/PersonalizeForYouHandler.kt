/*
 * Shows the personalize-for-you comm. Accepting records the follow tab tip as shown, while
 * dismissing marks personalize_for_you as seen in UserCommStore.
 */
package app.ui

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem

internal class PersonalizeForYouHandler(private val activity: FlipboardActivity, private val view: View) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        UserCommsManager.showUserComm(item, activity, view, onAccept = { _, _ ->
            UserCommsManager.recordShown("follow_tab_tip_id")
        }, onDismiss = { UserCommStore.setSeen("personalize_for_you", true) })
    }

}
