/*
 * Shows one radio-button row per AutoplayMode and stores the choice in AutoplaySettings through
 * the mode's string key. The stored key is mapped back to a mode by a linear search over values().
 * A missing or unknown key falls back to Enabled, both for the label returned by
 * getCurrentDisplayNameResId and for the row that starts checked. All click listeners share one
 * captured variable that holds the checked row, which gives single-choice behaviour.
 */
package app.settings2

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference
import flipboard.service.AutoplaySettings
import app.resources.StringRes

class AutoplaySettingsFragment : PreferenceFragmentCompat() {
    companion object {
        fun getCurrentDisplayNameResId(): Int {
            // For example, the stored key "ondemand" gives OnDemand and then autoplay_ondemand,
            // while "foo" falls back to Enabled.
            val autoplayMode = AutoplayMode.values().find {
                it.key == AutoplaySettings.getModeKey()
            } ?: AutoplayMode.Enabled
            return autoplayMode.displayNameResId
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val autoplayMode = AutoplayMode.values().find {
            it.key == AutoplaySettings.getModeKey()
        } ?: AutoplayMode.Enabled
        // The lambdas capture this variable, so it lives past the loop and is updated on every
        // click.
        var currentCheckedPreference: Preference? = null

        for (option in AutoplayMode.values()) {
            screen.addPreference(RadioButtonPreference(context).apply {
                setTitle(option.displayNameResId)
                isChecked = option == autoplayMode
                if (isChecked) {
                    currentCheckedPreference = this
                }
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Radio-group behaviour: uncheck the previously selected option
                    if (currentCheckedPreference != this) {
                        (currentCheckedPreference as CheckBoxPreference?)?.isChecked = false
                        currentCheckedPreference = this
                    }
                    // This runs even when the row clicked is already checked, so the same key is
                    // written again.
                    AutoplaySettings.setModeKey(option.key)
                    true
                }
                isIconSpaceReserved = false
            })
        }

        preferenceScreen = screen
    }

    /**
     * The key strings are the persisted values. Renaming one makes users who stored it fall back
     * to Enabled. The order of the constants is the order of the rows.
     */
    private enum class AutoplayMode(
        val key: String,
        val displayNameResId: Int
    ) {
        Enabled("enabled", StringRes.autoplay_enabled),
        OnDemandVideoOnly("ondemand_video_only", StringRes.autoplay_ondemand_video_only),
        OnDemand("ondemand", StringRes.autoplay_ondemand),
        Disabled("disabled", StringRes.autoplay_disabled)
    }
}
