/*
 * Handles the result of a commentary fetch. Each returned item is matched by id against a cache of
 * feed items, and the cached item receives the new commentary, with old twitter entries kept when
 * no new entry has the same text. On failure the fetch is retried after 2000 ms, at most twice and
 * only while the network is connected. The callback passes itself to each retry, so the retry
 * count carries across attempts. In both cases the optional wrapped listener is told afterward.
 */
package flipboard.service

import android.util.Log
import app.ui.Logger
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import json.FlipmagVariables
import util.MathUtils

internal class CommentaryCallback(
    private val cache: HashMap<String, FeedItem>,
    private val manager: FlipboardManager,
    private val callback: FlapService.CommentaryListener?,
    private val socialIds: ArrayList<String>,
) : FlapService.CommentaryListener {
    private var retryCount = 0

    override fun onSuccess(result: CommentaryResult?) {
        // A null result or null item list is treated as empty, and the wrapped listener still gets
        // the null result.
        for (item in result?.items ?: emptyList()) {
            val feedItem = cache[item.id]
            // Ids that are not in the cache are logged and skipped, but they still reach the
            // wrapped listener inside the full result.
            if (feedItem == null) {
                val log = manager.getLog()
                if (log.isEnabled()) {
                    val name = log.name
                    Log.w(if (log == Logger.root) Logger.tag() else "${Logger.tag()}: $name", "Null item for ${item.id}")
                }
                continue
            }
            // Merging happens only when both the cached and the incoming commentary lists are
            // non-null; otherwise the incoming item is stored as it came.
            if (feedItem.commentary.commentary != null) {
                if (item.commentary != null) {
                    val oldCh = feedItem.commentary.commentary
                    val newTc = item.commentary
                    // The new list is the base, and old twitter entries are appended. For example,
                    // old twitter texts A and B against new text A give the new list plus B, with
                    // commentCount raised by one.
                    val merged = ArrayList<Commentary>().also {
                        it.addAll(newTc)
                    }
                    for (oldC in oldCh) {
                        if ("twitter" == oldC.service) {
                            var found = false
                            for (newC in newTc) {
                                // Empty texts never match, so an old twitter entry with empty text
                                // is always appended.
                                if (!MathUtils.isEmpty(oldC.text) && !MathUtils.isEmpty(newC.text) && oldC.text == newC.text) {
                                    found = true
                                    break
                                }
                            }
                            if (!found) {
                                merged.add(oldC)
                                item.commentCount++
                            }
                        }
                    }
                    item.commentary = merged
                }
            }
            feedItem.setNewCommentary(item)
        }
        callback?.onSuccess(result)
    }

    override fun onFailure(msg: String) {
        if (Logger.root.isEnabled()) Log.w(Logger.tag(), "Failed to get commentary: $msg")
        // The first and second failures schedule a retry and the third only reports. The suffix on
        // the message then reads retrying:true, true and false.
        retryCount++
        if (retryCount <= 2) {
            // When offline, no retry is scheduled, but the failure still counts toward the limit.
            if (manager.networkManager.isConnected) {
                if (Logger.root.isEnabled()) Log.i(Logger.tag(), "    retrying...")
                manager.postDelayed(2000) {
                    manager.flapService.fetchCommentary(manager.currentUser, socialIds, this)
                }
            }
        }
        callback?.onFailure(FlipmagVariables.format("%s;retrying:%s", msg, retryCount <= 2))
    }

}
