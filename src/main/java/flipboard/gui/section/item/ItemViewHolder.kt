package flipboard.gui.section.item

/** The view of a content item on a flipping page (not an ad, a flag or a pagebox): its display is reported. */
interface ItemViewHolder : AdItemHost
