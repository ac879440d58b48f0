/*
 * Section list entry of view type 0: a titled action, with a default no-op.
 */
package flipboard.gui.section

class SectionActionItem(
        val title: String?,
        val actionName: String? = null,
        val iconResId: Int = 0,
        val doAction: () -> Unit = {}
) : SectionItem(0)
