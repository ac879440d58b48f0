/*
 * A predicate that matches a SidebarGroup whose groupId equals the captured FeedItem's groupId.
 */
package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup

internal class SectionGroupIdMatch(private val item: FeedItem) : (SidebarGroup) -> Boolean {
    override fun invoke(it: SidebarGroup) = it.groupId == item.groupId

}
