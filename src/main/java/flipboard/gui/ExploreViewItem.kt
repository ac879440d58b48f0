/*
 * Groups a titled set of content drawer items under a group id.
 */
package flipboard.gui

import flipboard.model.ContentDrawerListItem

internal data class ExploreViewItem(
    val title: String, val groupId: String, val itemList: List<ContentDrawerListItem>
)
