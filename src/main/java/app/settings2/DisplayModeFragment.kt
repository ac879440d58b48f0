/*
 * Builds two radio rows, scroll and flip, and keeps them mutually exclusive by remembering the
 * checked row in a local variable that both click listeners share. Clicking the other row unchecks
 * the old one and hands the new mode to the experiment toggle. The current mode also supplies the
 * summary text for this page.
 */
package app.settings2

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.experiments.NglExperiment
import app.resources.StringRes
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager

/** The settings' Display mode page: sections as a scrolling feed, or as flipping pages. */
class DisplayModeFragment : PreferenceFragmentCompat() {
    companion object {
        fun displayModeSummaryRes(): Int =
            if (FlipboardManager.instance.isQuaraVanEnabled) StringRes.display_mode_scroll else StringRes.display_mode_flip
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        var currentCheckedPreference: Preference? = null
        for ((scrolling, title) in listOf(true to StringRes.display_mode_scroll, false to StringRes.display_mode_flip)) {
            screen.addPreference(RadioButtonPreference(context).apply {
                setTitle(title)
                // The scroll row starts checked when scrolling is enabled, and the flip row
                // otherwise.
                isChecked = FlipboardManager.instance.isQuaraVanEnabled == scrolling
                if (isChecked) {
                    currentCheckedPreference = this
                }
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // A tap on the row already checked changes nothing and sends no toggle.
                    if (currentCheckedPreference != this) {
                        (currentCheckedPreference as CheckBoxPreference?)?.isChecked = false
                        currentCheckedPreference = this
                        NglExperiment.setNglToggle(scrolling)
                    }
                    true
                }
                isIconSpaceReserved = false
            })
        }
        preferenceScreen = screen
    }
}
