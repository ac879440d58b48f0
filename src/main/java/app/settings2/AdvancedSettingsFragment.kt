/*
 * Builds a screen of four checkboxes that are stored in the "flipboard_settings" preferences file,
 * and offers two static readers for two of those flags. The readers query
 * AppPreferences.getGlobalPrefs() with the same keys the checkboxes write, so each key string must
 * stay identical in both places. Only the snap-scrolling checkbox has a change listener: it shows
 * a restart dialog and then accepts the new value.
 */
package app.settings2

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.AppPreferences

class AdvancedSettingsFragment : PreferenceFragmentCompat() {
    companion object {
        /**
         * Returns false until the user checks the box, which matches the checkbox's default.
         */
        fun isAlwaysAllowRotation(): Boolean {
            return AppPreferences.getGlobalPrefs()
                .getBoolean("pref_key_always_allow_rotation", false)
        }

        fun isNglSnapScrollingEnabled(): Boolean {
            return AppPreferences.getGlobalPrefs()
                .getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must be set before the screen and checkboxes are created, so the checkboxes read
        // and persist their values in this named file and not in the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        CheckBoxPreference(context).apply {
            key = "pref_key_allow_web_view_force_dark_mode"
            title = "Allow WebView force dark mode"
            setDefaultValue(false)
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        CheckBoxPreference(context).apply {
            key = "pref_key_use_chrome_custom_tabs"
            title = "Use Chrome Custom Tabs"
            setDefaultValue(false)
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        CheckBoxPreference(context).apply {
            key = "pref_key_always_allow_rotation"
            title = "Always allow rotation"
            setDefaultValue(false)
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        CheckBoxPreference(context).apply {
            key = "pref_key_enable_ngl_snap_scrolling"
            title = "Enable NGL snap-scrolling"
            setDefaultValue(false)
            // The listener runs before the new value is saved, so its return value decides whether
            // the value is stored.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                onSnapScrollingChanged(context, preference, newValue)
            }
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        preferenceScreen = screen
    }

    /**
     * Any newValue other than Boolean true produces the "disabled" text. The method returns true
     * whatever happens with the dialog, so the toggle is always persisted.
     */
    private fun onSnapScrollingChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        AppRestarter.showRestartDialog(
            context,
            "NGL snap-scrolling ${if (newValue == true) "enabled" else "disabled"}"
        )
        return true
    }
}
