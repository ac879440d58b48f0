package app.search

// Base of the rows in the search list; type tells which kind of row it is.
internal sealed class ListItem(val type: Int)

/** The rows of the search results list, as [SearchResultsAdapter] names them. */
internal typealias SearchListItem = ListItem
