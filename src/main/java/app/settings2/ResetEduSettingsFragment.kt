/*
 * Builds a screen of five buttons, each clearing stored education or prompt state. Each click goes
 * to a handler in the private companion, which either removes keys from AppPreferences.globalPrefs
 * or marks a UserCommStore item as not seen, and then returns true to report the click as handled.
 * The preferences have no keys, so the screen itself stores nothing.
 */
package app.settings2

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.google.android.material.snackbar.Snackbar
import flipboard.service.AppPreferences
import app.ui.UserCommStore

class ResetEduSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen: PreferenceScreen = preferenceManager.createPreferenceScreen(context)

        val readerViewEdu = Preference(context).apply {
            title = "Reset Reader View Edu state"
            setOnPreferenceClickListener { onReaderViewEduReset(it) }
            isIconSpaceReserved = false
        }
        screen.addPreference(readerViewEdu)

        val paywallHint = Preference(context).apply {
            title = "Reset Paywall Indicator hint state"
            setOnPreferenceClickListener { onPaywallHintReset(it) }
            isIconSpaceReserved = false
        }
        screen.addPreference(paywallHint)

        val viewHistoryEdu = Preference(context).apply {
            title = "Reset View History EDU"
            // The fragment is passed in because handlers in the companion have no fragment
            // instance of their own, and they need its view to show the snackbar.
            setOnPreferenceClickListener { onViewHistoryEduReset(this@ResetEduSettingsFragment, it) }
            isIconSpaceReserved = false
        }
        screen.addPreference(viewHistoryEdu)

        val personalizeEdu = Preference(context).apply {
            title = "Reset Personalize EDU"
            setOnPreferenceClickListener { onPersonalizeEduReset(this@ResetEduSettingsFragment, it) }
            isIconSpaceReserved = false
        }
        screen.addPreference(personalizeEdu)
        val searchTopicsPrompt = Preference(context).apply {
            title = "Reset Search more Topics prompt"
            setOnPreferenceClickListener { onSearchTopicsPromptReset(this@ResetEduSettingsFragment, it) }
            isIconSpaceReserved = false
        }
        screen.addPreference(searchTopicsPrompt)
        preferenceScreen = screen
    }

    private companion object {
        // EDU screen reset handlers
        private fun onReaderViewEduReset(preference: Preference): Boolean {
            // remove deletes the key, so later reads get whatever default their caller supplies;
            // apply writes to disk asynchronously.
            AppPreferences.globalPrefs.edit().remove("reader_view_visited").apply()
            return true
        }

        private fun onPaywallHintReset(preference: Preference): Boolean {
            AppPreferences.globalPrefs.edit().remove("pref_key_auto_show_paywall_indicator_hint").apply()
            return true
        }

        private fun onViewHistoryEduReset(fragment: ResetEduSettingsFragment, preference: Preference): Boolean {
            // Both keys are removed through one editor, so they are written together.
            AppPreferences.globalPrefs.edit()
                .remove("view_history_edu_seen")
                .remove("view_history_home_edu_seen")
                .apply()
            // view is null before the fragment's view is created or after it is destroyed; the
            // state is still cleared in that case, but no snackbar is shown.
            fragment.view?.let { Snackbar.make(it, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show() }
            return true
        }

        private fun onPersonalizeEduReset(fragment: ResetEduSettingsFragment, preference: Preference): Boolean {
            // Sets the seen flag for this id to false instead of removing a preference key.
            UserCommStore.setSeen("personalize_for_you", false)
            fragment.view?.let { Snackbar.make(it, "Personalize EDU state cleared!", Snackbar.LENGTH_SHORT).show() }
            return true
        }

        private fun onSearchTopicsPromptReset(fragment: ResetEduSettingsFragment, preference: Preference): Boolean {
            UserCommStore.setSeen("search_more_topics_tooltip", false)
            fragment.view?.let { Snackbar.make(it, "Search more topics prompt state cleared", Snackbar.LENGTH_SHORT).show() }
            return true
        }
    }
}
