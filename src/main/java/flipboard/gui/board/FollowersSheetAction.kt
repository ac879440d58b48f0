package flipboard.gui.board

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import followers.FollowersListPresenter

internal class FollowersSheetAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        val bottomSheetDialog = BottomSheetDialog(context)
        val user = FlipboardManager.instance().currentUser()
        bottomSheetDialog.setContentView(
            FollowersListPresenter(
                context,
                user.uid,
                user.findAccount("flipboard")?.name,
            ).createView()
        )
        bottomSheetDialog.show()
        UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
    }
}
