package app.melsarix

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * Represents an item that can appear in the magazine grid.
 */
sealed class GridItem(val type: Int) {
    /**
     * The type values are the adapter's view types. 0 marks a header, which the grid stretches
     * across the whole row.
     */
    class HeaderItem(val title: String) : GridItem(0)
    class MagazineItem(val magazine: Magazine) : GridItem(1)
    class BoardItem(val boardInfo: TocSection) : GridItem(2)

    companion object
}
