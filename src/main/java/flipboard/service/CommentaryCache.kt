/*
 * Fetches social activity for feed items and attaches it to them, with an in-memory fallback.
 * Callers pass items keyed by activity id. Ids already in flight are dropped through an atomic
 * marker set. The rest are requested from the API, and the JSON of each returned item is kept in a
 * 1000-entry LRU map. When offline or on cellular, results are rebuilt from that map, with
 * short-lived placeholders for ids it lacks, while companion helpers choose which items around a
 * position need activity.
 */
package flipboard.service

import android.util.ArrayMap
import android.util.Log
import util.applySchedulers
import flipboard.gui.section.Group
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import json.fromJson
import json.toJson
import app.ui.Logger
import reactive.EmptyObserver
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * CommentaryCache holds fetched [CommentaryResult.Item]s in memory for a short period of time
 * and fetches activity for feed items whose activity is not being fetched already.
 */
class CommentaryCache {

    // ids whose activity is currently being fetched
    private val cache: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    // serialized items by id; the least recently used ones are dropped beyond 1000 entries
    private val activityMap: MutableMap<String, String> = Collections.synchronizedMap(ActivityLruMap())

    /**
     * The map is access-ordered (third argument true), so reads as well as writes move an entry to
     * the end, and the eldest entry is the least recently used.
     */
    class ActivityLruMap : LinkedHashMap<String, String>(100, 1f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
            // This is checked after each insertion, so the map never holds more than 1000 entries,
            // and the 1001st put evicts the least recently used one.
            return size > 1000
        }
    }

    /**
     * Fetch activity for the given items and apply it to them.
     *
     * @param itemMap A map between item activity ids and FeedItems
     */
    fun fetchActivityForItems(itemMap: Map<String, FeedItem>) {
        fetchActivityForIds(itemMap.keys) { result ->
            if (result.items == null) {
                if (LOG.isEnabled) {
                    Log.d(if (LOG === Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}", "invalid result")
                }
                return@fetchActivityForIds
            }
            if (LOG.isEnabled) {
                Log.d(if (LOG === Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}", "result ${result.items}")
            }
            val now = System.currentTimeMillis()
            result.items.forEach { item ->
                val feedItem = itemMap[item.id]
                // Result items are matched back to FeedItems by id, and an id with no FeedItem in
                // the map is logged and skipped.
                if (feedItem == null) {
                    if (LOG.isEnabled) {
                        Log.d(if (LOG === Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}", "null item for ${item.id}")
                    }
                    return@forEach
                }
                // The item's ttl is in seconds, so a ttl of 60 makes the activity expire at now +
                // 60000 ms.
                feedItem.setActivity(item, now + item.ttl * 1000)
            }
        }
    }

    fun prefetch(itemMap: Map<String, FeedItem>) = fetchActivityForItems(itemMap)

    /**
     * Fetch activity for the ids that are not already being fetched. Without a connection, or when
     * fetching is not allowed on the current network, results are built from the cache instead.
     *
     * @param ids List of item ids to fetch
     */
    fun fetchActivityForIds(ids: Collection<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        // putIfAbsent returns null only for the caller that inserted the id, so an id already in
        // flight, or one repeated within ids, is kept at most once; ids containing "synthetic" are
        // never fetched.
        val missingKeys = ids.mapNotNullTo(mutableListOf()) {
            when {
                it.contains("synthetic") -> null
                cache.putIfAbsent(it, it) == null -> it
                else -> null
            }
        }
        if (LOG.isEnabled) {
            Log.d(if (LOG === Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}", "${missingKeys.size} of ${ids.size} ids need fetching")
        }
        // Even when nothing is left to fetch, the callback still runs synchronously with an empty
        // item list.
        if (missingKeys.isEmpty()) {
            CommentaryResult().apply {
                items = emptyList()
            }.let(onFetchSuccess)
            return
        }
        val flap = FlipboardManager.instance

        when {
            !flap.connectionInfo.isConnected -> {
                // The in-flight marks are cleared at once because no request runs, so a later call
                // may try these ids again.
                cache.keys.removeAll(missingKeys)
                if (LOG.isEnabled) {
                    Log.d(if (LOG === Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}", "not fetching activity for ${missingKeys.size} items, no connection")
                }
                resultFromCache(missingKeys, onFetchSuccess)
            }
            // A cellular connection is treated like no connection, and nothing is requested.
            flap.connectionInfo.isCellular -> {
                cache.keys.removeAll(missingKeys)
                if (LOG.isEnabled) {
                    Log.d(if (LOG === Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}", "not fetching activity for ${missingKeys.size} items, no wifi")
                }
                resultFromCache(missingKeys, onFetchSuccess)
            }
            else -> {
                if (LOG.isEnabled) {
                    Log.d(if (LOG === Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}", "fetching activity for ${missingKeys.size} items")
                }
                // The callback runs only from doOnNext, after the items are stored in the LRU map,
                // and a null result reaches neither step.
                flap.apiClient.activity.getActivity(missingKeys)
                        .applySchedulers()
                        .doOnNext { result: CommentaryResult? ->
                            if (result == null) {
                                return@doOnNext
                            }
                            cacheResult(result)
                            onFetchSuccess(result)
                        }
                        .doFinally {
                            // Ids stay marked as in flight for one more second after the request
                            // ends, whether it succeeded or not, so calls in that second skip
                            // them.
                            flap.runDelayed(1000) {
                                cache.keys.removeAll(missingKeys)
                            }
                        }
                        .subscribe(EmptyObserver())
            }
        }
    }

    /**
     * Builds a result from stored JSON: a stored item gets a ttl of 60 s and an id with no stored
     * item gets an empty placeholder with a ttl of 10 s, so fetchActivityForItems expires them
     * after one minute or ten seconds.
     */
    private fun resultFromCache(missingKeys: MutableList<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        if (missingKeys.isEmpty()) {
            return
        }

        var cached = 0
        missingKeys.mapNotNull { key ->
            val cachedItem = activityMap[key]
            if (cachedItem != null) {
                // An entry for which fromJson gives null is left out of the result and not
                // counted.
                cachedItem.fromJson(CommentaryResult.Item::class.java)?.apply {
                    ttl = 60L
                    cached++
                }
            } else {
                CommentaryResult.Item.make().apply {
                    id = key
                    ttl = 10L
                }
            }
        }.let {
            if (cached > 0) {
                if (LOG.isEnabled) {
                    Log.d(if (LOG === Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}", "found $cached cached entries of ${missingKeys.size}")
                }
            }
            CommentaryResult().apply {
                items = it
            }
        }.let(onFetchSuccess)
    }

    /**
     * A later item with the same id replaces the earlier stored JSON.
     */
    private fun cacheResult(result: CommentaryResult) {
        result.items?.forEach { item ->
            activityMap[item.id] = item.toJson()
        }
    }

    companion object {
        private val LOG = Logger.create("activity")

        /** A page of a flipping section was shown; the activity around it is fetched once the page settles. */
        fun onPageFlipped(pageIndex: Int, pageCount: Int) {
            LOG.debug("page %d of %d shown", pageIndex + 1, pageCount)
        }

        fun prefetchAroundPosition(pos: Int, groups: List<Group>) {
            val activityWindowSize = 2
            val absoluteWindow = pos - activityWindowSize to pos + activityWindowSize
            val hardStart = 0
            val hardEnd = groups.size - 1
            // The inner window spans two groups on each side, clamped to the list: pos 3 gives
            // groups 1..5.
            val window = absoluteWindow.first.coerceAtLeast(hardStart) to absoluteWindow.second.coerceAtMost(hardEnd)
            val windowFeedItems = (window.first..window.second).flatMap { groups[it].items }

            // If the inner window needs nothing, the method returns and the outer groups are not
            // checked.
            buildActivityMap(windowFeedItems, true).let { activityMap ->
                if (activityMap.isEmpty()) {
                    return
                }
                // The outer window spans five groups on each side and always encloses the inner
                // one: with pos 3 and 10 groups it is 0..8, and removing 1..5 leaves groups 0, 6,
                // 7 and 8.
                val fetchWindow = (pos - 5).coerceIn(0, window.first) to (pos + 5).coerceIn(window.second, groups.size - 1)
                (fetchWindow.first..fetchWindow.second).minus(window.first..window.second).flatMap {
                    groups[it].items
                }.let { fetchItems ->
                    buildActivityMap(fetchItems, true).let {
                        // On a duplicate id the entry from the outer groups wins, since plus keeps
                        // the right-hand value.
                        activityMap + it
                    }
                }.let {
                    FlipboardManager.instance.activityStore.fetchActivityForItems(it)
                }
            }

        }

        /**
         * Returns an id-to-item map of the items that can and currently should fetch activity, or
         * an empty map for an empty list.
         */
        fun buildActivityMap(items: List<FeedItem>, includeSubItems: Boolean, isTodayFeed: Boolean = false): Map<String, FeedItem> {
            if (items.isEmpty()) {
                return emptyMap()
            }
            // With sub-items, the search also covers each item's refersTo item and its direct
            // child items, one level deep.
            val search = if (includeSubItems) {
                val aggs = items.mapNotNull(FeedItem::getRefersTo)

                val subItems = items.flatMap {
                    it.items ?: emptyList()
                }
                items + aggs + subItems
            } else {
                items
            }
            val activityMap = ArrayMap<String, FeedItem>()
            val now = System.currentTimeMillis()

            // Each candidate is reduced to its primary item first, and a later item with the same
            // key overwrites the earlier entry.
            search.map(FeedItem::primaryItem).forEach { primary ->
                if (primary.canFetchActivity() && primary.shouldFetchActivity(now)) {
                    // In the today feed the key is the section's socialId, and a primary without
                    // one is skipped; otherwise the key is itemActivityId.
                    if (isTodayFeed) {
                        val socialId = primary.section?.socialId
                        if (socialId != null) {
                            activityMap.put(socialId, primary)
                        }
                    } else {
                        primary.itemActivityId?.let {
                            activityMap.put(it, primary)
                        }
                    }
                }
                // Cross-posts are checked on their own and always keyed by itemActivityId,
                // whatever isTodayFeed is, even when their primary was skipped.
                primary.crossPosts?.forEach {
                    if (it.canFetchActivity() && it.shouldFetchActivity(now)) {
                        it.itemActivityId?.let { socialId ->
                            activityMap.put(socialId, it)
                        }
                    }
                }
            }
            return activityMap
        }
    }

}
