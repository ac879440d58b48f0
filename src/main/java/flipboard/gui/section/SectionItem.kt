/*
 * Sealed base of section list entries; viewType tells adapters which layout applies.
 */
package flipboard.gui.section

sealed class SectionItem(val viewType: Int)
