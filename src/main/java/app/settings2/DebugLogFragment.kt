/*
 * Shows one checkbox for each name in AppLogger.names and toggles that logger's enabled flag when
 * its box is clicked. Each box starts from the logger's current state, and every click flips the
 * logger flag itself.
 */
package app.settings2

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ui.AppLogger

class DebugLogFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        for (name in AppLogger.names) {
            val preference = CheckBoxPreference(context)
            preference.title = name
            preference.isChecked = AppLogger.logger(name).enabled
            preference.onPreferenceClickListener = Preference.OnPreferenceClickListener { onLogToggled(name, it) }
            preference.isIconSpaceReserved = false
            screen.addPreference(preference)
        }

        preferenceScreen = screen
    }

    private fun onLogToggled(logName: String, preference: Preference): Boolean {
        val log = AppLogger.logger(logName)
        // The flag is flipped rather than set from the checkbox state, so the logger stays in step
        // with the box only while both change on each click.
        log.enabled = !log.enabled
        return true
    }
}
