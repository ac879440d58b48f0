/*
 * A search list row of type 1 that wraps a single SearchResultItem.
 */
package app.search

import flipboard.model.SearchResultItem

internal class TopResultItem(val item: SearchResultItem) : ListItem(1)
