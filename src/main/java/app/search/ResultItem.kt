/*
 * A search list row of type 2 that wraps one SearchResultItem.
 */
package app.search

import flipboard.model.SearchResultItem

internal class ResultItem(val item: SearchResultItem) : ListItem(2)
