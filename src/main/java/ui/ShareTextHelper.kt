package ui

import flipboard.model.FeedItem

/** The text a reply or share of an item starts with, where its service asks for one. */
object ShareTextHelper {
    @JvmStatic
    fun getDefaultShareText(item: FeedItem): String = listOfNotNull(item.strippedTitle, item.sourceURL).joinToString(" ")
}
