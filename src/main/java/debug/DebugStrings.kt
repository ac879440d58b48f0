package debug

import flipboard.model.FeedItem

/** One line for each item (id, type and title), for the logs of a page whose items don't add up. */
fun List<FeedItem>.toDebugString(): String = joinToString("\n") { "${it.id} ${it.type} ${it.title}" }
