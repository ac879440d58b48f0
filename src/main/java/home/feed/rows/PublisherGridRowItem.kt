/*
 * Row data for the publisher grid: the links it shows, tagged PUBLISHER_GRID_ROW.
 */
package home.feed.rows

import flipboard.model.ValidSectionLink

internal class PublisherGridRowItem(val sectionLinks: List<ValidSectionLink>) :
    RowItemBase(ViewType.PUBLISHER_GRID_ROW, null)
