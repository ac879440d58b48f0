package flipboard.gui.section

/** A header row in a section's content guide, with an optional action at its end. */
class SectionHeaderItem(
        val title: String?,
        val actionName: String? = null,
        val doAction: (() -> Unit)? = null
) : SectionItem(2)
