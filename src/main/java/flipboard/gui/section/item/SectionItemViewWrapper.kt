package flipboard.gui.section.item

/** The storyboard's name for a view that shows an item on a page. */
typealias SectionItemViewWrapper = AdItemHost
