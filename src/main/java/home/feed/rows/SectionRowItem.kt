/*
 * Row data holding one section link, which only this class can assign.
 */
package home.feed.rows

import flipboard.model.ValidSectionLink

internal class SectionRowItem protected constructor() : RowItemBase(null, null) {

    lateinit var sectionLink: ValidSectionLink
        private set
}
