/*
 * Builds a one-row preference screen in code whose row, when tapped, opens the restart dialog with
 * a fixed message.
 */
package app.settings2

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/** The internal tools' Dialog Viewer: shows the app's dialogs on demand, to look them over. */
class DialogViewerFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(Preference(context).apply {
            title = "Restart required"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                AppRestarter.showRestartDialog(context, "Restart required")
                // Returning true marks the click as handled, so the row's default click handling
                // is skipped.
                true
            }
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }
}
