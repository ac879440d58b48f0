/*
 * Merges each feed item's brand-safety tags, keywords, adjacent topics and source URL into sets
 * owned by the caller, and fills two shared AtomicReference holders from the first item that has a
 * source URL. The caller invokes it once per item, and the shared references carry state between
 * calls. When the adapter's logger is enabled, each call also writes a debug line for its item.
 */
package app.cynono

import android.util.Log
import util.ViewUtils
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import java.util.concurrent.atomic.AtomicReference
import app.ui.Logger

internal class BrandSafetyFirstItem(
            val tags: MutableSet<String>,
            val keywords: MutableSet<String>,
            val adjacentTopics: MutableSet<String>,
            val sourceURL: AtomicReference<String?>,
            val isClean: AtomicReference<Boolean?>,
            val sourceURLs: MutableSet<String>,
            val index: Int) : (ValidItem<FeedItem>) -> Unit {

    override fun invoke(item: ValidItem<FeedItem>) {
        tags += item.legacyItem.brandSafetyTags
        keywords += item.legacyItem.brandSafetyKeywords
        adjacentTopics += item.legacyItem.brandSafetyAdjacentTopics
        // Only the first item with a non-null sourceURL claims the reference; once it is set,
        // later items no longer touch sourceURL or isClean.
        if (item.legacyItem.sourceURL != null && sourceURL.get() == null) {
            sourceURL.set(item.legacyItem.sourceURL)
            // isClean stays null if that first item has no tags; tags {"b:clean"} give true, tags
            // {"x"} give false.
            if (item.legacyItem.brandSafetyTags.isNotEmpty()) isClean.set(item.legacyItem.brandSafetyTags.contains("b:clean"))
        }
        ViewUtils.addIfNotNull(sourceURLs, item.legacyItem.sourceURL)
        val logger = SectionFeedAdapter.logger
        if (logger.isEnabled) {
            // The default logger uses the bare tag, any other appends its own name
            Log.d(if (logger === Logger.DEFAULT) Logger.logTag else Logger.logTag + ": " + logger.name,
                    " >>> Brand Safety item at $index: [${item.legacyItem.strippedTitle}], tags ${item.legacyItem.brandSafetyTags}, keywords ${item.legacyItem.brandSafetyKeywords}, adjacent topics ${item.legacyItem.brandSafetyAdjacentTopics}, content url ${item.legacyItem.sourceURL}")
        }
    }
}
