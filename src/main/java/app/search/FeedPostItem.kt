/*
 * A search list row of type 9 that pairs a feed post with its Section.
 */
package app.search

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section

internal class FeedPostItem(val section: Section, val postItem: PostItem<FeedItem>) : ListItem(9)
