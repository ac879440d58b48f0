/*
 * Row data for the section grid: the links it shows, tagged SECTION_GRID_ROW.
 */
package home.feed.rows

import flipboard.model.ValidSectionLink

internal class SectionGridRowItem(val sectionLinks: List<ValidSectionLink>) :
    RowItemBase(ViewType.SECTION_GRID_ROW, null)
