/*
 * When invoked, opens a bottom sheet showing the current user's followers, then submits a
 * tap_followers usage event under the profile category.
 */
package flipboard.gui.board

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import app.followers.FollowersView
import flipboard.activities.FlipboardActivity
import util.DisplayUtils

internal class FollowersSheetAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        val bottomSheetDialog = BottomSheetDialog(context)
        val user = FlipboardManager.instance().currentUser
        // The context must resolve to a FlipboardActivity for the cast to succeed. The name passed
        // is null when the user has no "flipboard" account.
        bottomSheetDialog.setContentView(
            FollowersView(
                DisplayUtils.findActivity(context) as FlipboardActivity,
                user.uid,
                user.findAccount("flipboard")?.name,
            ).build()
        )
        bottomSheetDialog.show()
        UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
    }
}
