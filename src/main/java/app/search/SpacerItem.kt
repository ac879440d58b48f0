/*
 * A search list row of type 8 with no data.
 */
package app.search

internal class SpacerItem : ListItem(8)
