/*
 * A search list row of type 10 with no data of its own.
 */
package app.search

internal class LoadingItem : ListItem(10)
