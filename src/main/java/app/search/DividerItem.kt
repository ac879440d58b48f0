/*
 * A search list row with type code 6 and no fields.
 */
package app.search

internal class DividerItem : ListItem(6)
