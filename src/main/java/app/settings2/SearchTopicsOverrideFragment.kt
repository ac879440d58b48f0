/*
 * Builds a one-entry screen holding a list preference persisted in the "flipboard_settings" shared
 * preferences file under pref_key_search_more_topics_override.
 */
package app.settings2

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen

class SearchTopicsOverrideFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before the list is created so its choice is persisted to this file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()
        val screen: PreferenceScreen = preferenceManager.createPreferenceScreen(context)

        // Search more topics 739: Dynamic Sections Hint
        val searchTopicsOverride = ListPreference(context).apply {
            key = "pref_key_search_more_topics_override"
            title = "Override no dynamic sections test (739)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDialogTitle("Override no dynamic sections test (739)")
            entries = arrayOf("No Override", "Hint Only", "Title change only", "Both Hint and Title change")
            // Stored as strings; the labels map in order to "0", "3", "4" and "5", and "0", used
            // while the key is unset, matches "No Override".
            entryValues = arrayOf("0", "3", "4", "5")
            setDefaultValue("0")
            isIconSpaceReserved = false
        }
        screen.addPreference(searchTopicsOverride)
        preferenceScreen = screen
    }
}
