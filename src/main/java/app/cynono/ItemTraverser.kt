package app.cynono

import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem

/** Walks the content items of feed rows. */
object ItemTraverser {
    /** How many content items a row counts for when pacing ads. */
    fun getSpan(item: PackageItem): Int = when (item) {
        is MultiItemGroup -> item.items.size
        is GroupedItem, is UpdatedItem, is FeedPackageItem -> 1
        else -> 0
    }

    /** Calls [visitor] with the content items of [item], going at most [maxDepth] levels into grouped items. */
    fun visitItems(item: PackageItem, maxDepth: Int, visitor: (ValidItem<FeedItem>) -> Unit) {
        when (item) {
            is GroupedItem -> visit(item.item, maxDepth, visitor)
            is MultiItemGroup -> item.items.forEach { visit(it, maxDepth, visitor) }
            is UpdatedItem -> visit(item.groupedItem.item, maxDepth, visitor)
            is SponsoredStoryboardAdItem -> item.storyboardItem.toValidItem()?.let { visit(it, maxDepth, visitor) }
            else -> Unit
        }
    }

    private fun visit(item: ValidItem<FeedItem>, depth: Int, visitor: (ValidItem<FeedItem>) -> Unit) {
        if (depth <= 0) return
        visitor(item)
        item.legacyItem.items?.forEach { child -> child.toValidItem()?.let { visit(it, depth - 1, visitor) } }
    }
}
