/*
 * Lists content editions as radio rows, with a "use system default" entry added at the front, and
 * applies a selection. Applying it updates ContentGuideStore, refetches the content guide and
 * refreshes the user's sections. The row that starts checked is the first edition flagged
 * currentEdition, or the default entry if none is flagged. Click listeners share two captured
 * locals, the checked row and the selected edition. They also change the editions' currentEdition
 * flags in place, clearing the old flag before setting the new one.
 */
package app.settings2

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.ContentGuideStore
import flipboard.service.FlipboardManager
import events.EditionChangedEvent
import app.resources.StringRes

class EditionSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // A fresh default edition is built on each call. Choosing it writes the
        // "use_system_default" string into the store's language and locale.
        val defaultEdition = ConfigEdition().apply {
            displayName = context.getString(StringRes.edition_use_system_default)
            language = "use_system_default"
            locale = "use_system_default"
        }
        // toMutableList copies the list, so inserting at index 0 leaves ContentGuideStore.editions
        // unchanged. The elements are the same objects, though, so flag changes do reach them.
        val editions = ContentGuideStore.editions.toMutableList().apply {
            add(0, defaultEdition)
        }
        // If several editions are flagged, the first one wins.
        val selectedEdition = editions.find { it.currentEdition } ?: defaultEdition
        var currentEdition = selectedEdition
        var currentCheckedPreference: Preference? = null

        for (edition in editions) {
            screen.addPreference(RadioButtonPreference(context).apply {
                title = edition.displayName
                isChecked = edition == selectedEdition
                isIconSpaceReserved = false

                if (isChecked) {
                    currentCheckedPreference = this
                }
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    if (currentCheckedPreference != this) {
                        (currentCheckedPreference as CheckBoxPreference?)?.isChecked = false
                        currentCheckedPreference = this

                        // If the previous choice was the default entry, this clears a flag that
                        // was never set, which has no effect.
                        currentEdition.currentEdition = false
                        currentEdition = edition
                        edition.currentEdition = true

                        // At this point currentEdition has just become edition, so the language
                        // and the locale both come from the clicked row.
                        ContentGuideStore.language2 = edition.language
                        ContentGuideStore.locale = currentEdition.locale
                        ContentGuideStore.currentEdition = currentEdition
                        // The guide is refetched only after all three store fields have been
                        // assigned.
                        ContentGuideStore.fetchContentGuide().subscribe(EditionChangedEvent())
                        FlipboardManager.instance.user.refreshSections()
                    }
                    true
                }
            })
        }

        (currentCheckedPreference as CheckBoxPreference?)?.also {
            // selectedEdition is always one of the listed editions, so the loop has checked a row
            // and this scrolls to the initial choice.
            scrollToPreference(it)
        }

        preferenceScreen = screen
    }
}
