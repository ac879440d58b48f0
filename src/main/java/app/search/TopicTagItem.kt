/*
 * Wraps one topic search result as a row of the search list.
 */
package app.search

import flipboard.model.SearchResultItem

internal class TopicTagItem(val item: SearchResultItem) : ListItem(0)
