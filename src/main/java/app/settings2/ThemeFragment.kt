/*
 * Builds a radio-style list of theme modes, skipping modes that need API 29 on older devices, and
 * applies the clicked mode through ThemeManager. Single selection is kept by hand: a local shared
 * by all click listeners tracks the checked entry, and that entry is unchecked when another is
 * clicked.
 */
package app.settings2

import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ui.ThemeManager
import flipboard.preference.RadioButtonPreference

class ThemeFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val currentMode = ThemeManager.getCurrentMode()
        var currentCheckedPreference: Preference? = null
        // Entries follow the declaration order of ThemeManager.Mode.
        for (mode in ThemeManager.Mode.values()) {
            if (!mode.requiresApi29 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RadioButtonPreference(context).apply {
                    setTitle(mode.displayNameResId) // Set preference title
                    setChecked(mode == currentMode)
                    if (isChecked()) { // If isChecked
                        currentCheckedPreference = this
                    }
                    setOnPreferenceClickListener {
                        // Only a different, previously checked entry is unchecked; clicking the
                        // already-checked entry leaves the tracked entry unchanged.
                        if (currentCheckedPreference != this) {
                            // Set previously checked preference to false
                            (currentCheckedPreference as CheckBoxPreference?)?.setChecked(false)
                            currentCheckedPreference = this
                        }
                        // setCurrentMode runs only when the clicked mode differs from the current
                        // one, so re-clicking the current mode has no effect.
                        if (ThemeManager.getCurrentMode() != mode) {
                            ThemeManager.setCurrentMode(mode)
                        }
                        true
                    }
                    setIconSpaceReserved(false)
                    screen.addPreference(this)
                }
            }
        }
        preferenceScreen = screen
    }
}
