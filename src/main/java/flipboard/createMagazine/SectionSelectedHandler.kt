package flipboard.createMagazine

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import sources.SourcePicker

/** Hands the section picked in the content picker to the [sourcePicker] and goes back to it. */
class SectionSelectedHandler(
    private val sourcePicker: SourcePicker,
    private val activity: FlipboardActivity,
) : (Section) -> Unit {
    override fun invoke(section: Section) {
        sourcePicker.onSectionSelected(section)
        activity.onBackPressedCompat()
    }
}
