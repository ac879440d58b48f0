package flipboard.gui.section

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import flipboard.model.ValidSectionLink
import flipboard.service.Section

/**
 * The list of a topic's subsections, opened from the subsection header of a flipping page: the one picked goes to
 * [onSubsectionPicked]; the one shown is checked.
 */
class SubsectionPicker(
    private val activity: Activity,
    private val section: Section,
    private val parentSection: Section,
    private val sectionLinks: List<ValidSectionLink>,
    private val onSubsectionPicked: ((ValidSectionLink) -> Unit)?
) {
    fun show() {
        val titles = sectionLinks.map { it.title ?: it.remoteId }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle(parentSection.title)
            .setSingleChoiceItems(titles, sectionLinks.indexOfFirst { it.remoteId == section.remoteId }) { dialog, which ->
                dialog.dismiss()
                onSubsectionPicked?.invoke(sectionLinks[which])
            }
            .show()
    }
}
