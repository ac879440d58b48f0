/*
 * Builds the Account settings screen in code from two rows: the Flipboard account's name and
 * email, then a sign-out row.
 */
package app.settings2

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.resources.StringRes
import flipboard.activities.LogOutActivity
import flipboard.service.FlipboardManager

/** The settings' Account page of a signed-in reader: the Flipboard account, and signing out. */
class AccountFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        // Without a Flipboard account, the first row shows no title or summary.
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        screen.addPreference(Preference(context).apply {
            title = account?.getName()
            summary = account?.getEmail()
            isIconSpaceReserved = false
        })
        screen.addPreference(Preference(context).apply {
            setTitle(StringRes.sign_out)
            // With an intent and no click listener, a tap on this row starts the log-out screen.
            intent = Intent(context, LogOutActivity::class.java)
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }
}
