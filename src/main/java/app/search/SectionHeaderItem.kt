/*
 * A search list row of type 4 naming a category and its title.
 */
package app.search

internal class SectionHeaderItem(val category: String, val title: String) : ListItem(4)
