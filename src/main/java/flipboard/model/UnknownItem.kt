/*
 * Clickable item with only core data and source URL, under a fixed type tag.
 */
package flipboard.model

class UnknownItem<T>(
    core: ItemCore<T>,
    sourceUrl: String
) : ValidClickableItem<T>("synthetic-client-unknown-item-type", core, sourceUrl)
