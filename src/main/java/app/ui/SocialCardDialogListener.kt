/*
 * On the positive button, calls IntentFactory.launch with the activity and "social_card".
 */
package app.ui

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.util.IntentFactory

class SocialCardDialogListener(private val activity: FlipboardActivity) : DialogCallback() {
    override fun onPositiveClick(fragment: DialogFragment) {
        IntentFactory.launch(activity, "social_card")
    }
}
