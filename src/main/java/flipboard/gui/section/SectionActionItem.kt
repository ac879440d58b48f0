package flipboard.gui.section

class SectionActionItem(
        val title: String?,
        val actionName: String? = null,
        val doAction: () -> Unit = {}
) : SectionItem(0)
