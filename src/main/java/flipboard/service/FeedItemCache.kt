/*
 * Keeps up to 200 feed items in memory, evicting the least recently used, keyed by section remote
 * id and item id; items without an id are not cached.
 */
package flipboard.service

import android.util.LruCache

import flipboard.model.FeedItem

/**
 * A cache of feed items, keyed by section id and item id.
 */
object FeedItemCache {
    private val itemCache = LruCache<String, FeedItem>(200)

    /**
     * A null section id becomes the text "null", so (null, "x") gives the key "null|x".
     */
    private fun buildKey(sectionId: String?, itemId: String): String {
        return listOf(sectionId, itemId).joinToString("|")
    }

    @JvmStatic
    fun putItem(section: Section?, item: FeedItem) {
        item.id?.let {
            itemCache.put(buildKey(section?.remoteId, it), item)
        }
    }

    fun getItem(sectionId: String?, itemId: String): FeedItem? {
        return itemCache[buildKey(sectionId, itemId)]
    }
}
