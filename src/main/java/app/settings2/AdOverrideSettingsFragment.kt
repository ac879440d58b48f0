/*
 * Builds, in code, a preference screen of ad override controls in two categories, with the keyed
 * checkboxes stored in the "flipboard_settings" shared preferences file. onCreatePreferences
 * points the manager at that file, creates the screen, lets addFlintCategory and addGamCategory
 * fill it, and only then installs it. The plain preferences store nothing themselves: a click
 * hands the context and a refresh lambda to AdOverrideSettings or AdUnitOverrides, and the lambda
 * re-reads the value through a companion helper to update the summary.
 */
package app.settings2

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.AdOverrideSettings
import flipboard.service.AdUnitOverrides

class AdOverrideSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is created so that keyed preferences read and write this file
        // rather than the default shared preferences.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()
        val screen: PreferenceScreen = preferenceManager.createPreferenceScreen(context)

        addFlintCategory(context, screen)

        addGamCategory(context, screen)

        preferenceScreen = screen
    }

    /**
     * The category is added to the screen before its children, so it is already attached to the
     * preference manager when they join it; addGamCategory keeps the same order.
     */
    private fun addFlintCategory(context: Context, screen: PreferenceScreen) {
        // Flint category
        val flintCategory = PreferenceCategory(context).apply {
            title = "Flint"
            isIconSpaceReserved = false
        }
        screen.addPreference(flintCategory)

        // Ad override
        val adOverridePref = Preference(context).apply {
            title = "Ad override"
            // Read once when the screen is built; only the callback below refreshes it afterwards.
            summary = readAdOverride()
            setOnPreferenceClickListener {
                // Whenever setAdOverride invokes the lambda, the summary is read again from
                // storage; returning true below reports the click as handled.
                AdOverrideSettings.setAdOverride(context) {
                    summary = readAdOverride()
                }
                true
            }
            isIconSpaceReserved = false
        }
        flintCategory.addPreference(adOverridePref)

        // Order override
        val orderOverridePref = Preference(context).apply {
            title = "Order override"
            summary = readOrderOverride()
            setOnPreferenceClickListener {
                AdOverrideSettings.setOrderOverride(context) {
                    summary = readOrderOverride()
                }
                true
            }
            isIconSpaceReserved = false
        }
        flintCategory.addPreference(orderOverridePref)
    }

    private fun addGamCategory(context: Context, screen: PreferenceScreen) {
        // GAM category
        val gamCategory = PreferenceCategory(context).apply {
            title = "GAM"
            isIconSpaceReserved = false
        }
        screen.addPreference(gamCategory)

        // GAM direct request checkbox
        val gamDirectRequestSwitch = CheckBoxPreference(context).apply {
            // Keyed, so the checked state is persisted under this key, with false used while
            // nothing is stored yet; DevSettingsFragment uses the same key in the same file, so
            // both screens show one value.
            key = "pref_key_enable_dfp_direct_request"
            title = "Enable GAM direct request"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        gamCategory.addPreference(gamDirectRequestSwitch)

        // GAM debug menu in Toolbar
        val gamToolbarDebugSwitch = CheckBoxPreference(context).apply {
            key = "pref_key_enable_dfp_debug_menu_in_toolbar"
            title = "Enable GAM debug menu in Toolbar overflow"
            // Preferences are persistent by default, so this line only makes that explicit.
            isPersistent = true
            setDefaultValue(false)
            // Runs before the new value is stored; returning true accepts it, and the message
            // names the new state, e.g. checking the box gives "GAM debug menu enabled".
            setOnPreferenceChangeListener { _, newValue ->
                AppRestarter.showRestartDialog(context, "GAM debug menu ${if (newValue == true) "enabled" else "disabled"}")
                true
            }
            isIconSpaceReserved = false
        }
        gamCategory.addPreference(gamToolbarDebugSwitch)

        // GAM ad unit ID override
        val gamAdUnitPref = Preference(context).apply {
            title = "GAM Ad Unit ID Override"
            summary = readGamAdUnitOverride()
            setOnPreferenceClickListener {
                AdUnitOverrides.setGamAdUnitId(context) {
                    summary = readGamAdUnitOverride()
                }
                true
            }
            isIconSpaceReserved = false
        }
        gamCategory.addPreference(gamAdUnitPref)

        // Pre-roll Ad Unit ID override
        val preRollAdUnitPref = Preference(context).apply {
            title = "Pre-roll Ad Unit ID Override"
            summary = readPreRollOverride()
            setOnPreferenceClickListener {
                AdUnitOverrides.setPreRollAdUnitId(context) {
                    summary = readPreRollOverride()
                }
                true
            }
            isIconSpaceReserved = false
        }
        gamCategory.addPreference(preRollAdUnitPref)
    }

    /**
     * Each helper maps a null result to "(No override)", so an entry with no override still shows
     * a label as its summary.
     */
    private companion object {
        // Helper to read ad override
        fun readAdOverride(): String {
            return AdOverrideSettings.getAdOverride() ?: "(No override)"
        }

        // Helper to read order override
        fun readOrderOverride(): String {
            return AdOverrideSettings.getOrderOverride() ?: "(No override)"
        }

        // Helper to read gam ad unit override
        fun readGamAdUnitOverride(): String {
            return AdUnitOverrides.getGamAdUnitId() ?: "(No override)"
        }

        // Helper to read pre-roll override
        fun readPreRollOverride(): String {
            return AdUnitOverrides.getPreRollAdUnitId() ?: "(No override)"
        }
    }
}
