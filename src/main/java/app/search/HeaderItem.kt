/*
 * A search list row of type 5 holding a title and a flag for showing a separator.
 */
package app.search

internal class HeaderItem(val title: String, val showSeparator: Boolean) : ListItem(5)
