package flipboard.gui.section.item

import flipboard.model.SidebarGroup

/** An item view on a flipping page that also shows the page's pagebox. */
interface PageboxItemViewHolder : AdItemHost {
    fun setPagebox(pagebox: SidebarGroup?)
}
