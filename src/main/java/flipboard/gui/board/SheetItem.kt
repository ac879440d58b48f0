package flipboard.gui.board

/**
 * A row of the edit-home sheet: a header, or a section that is a favorite (shown on home) or not.
 */
sealed class SheetItem {
    class HeaderItem(val titleRes: Int) : SheetItem()

    class SectionItem(val section: flipboard.service.Section, val favorite: Boolean) : SheetItem()
}
