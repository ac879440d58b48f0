package flipboard.gui.section

import flipboard.model.FeedItem
import java.util.Locale

object CoverUtils {
    /** Formats a count for a cover: 950, 1.2K, 3.4M. */
    @JvmStatic
    fun formatCount(count: Long): String = when {
        count < 1_000 -> count.toString()
        count < 1_000_000 -> String.format(Locale.getDefault(), "%.1fK", count / 1_000.0).replace(".0K", "K")
        else -> String.format(Locale.getDefault(), "%.1fM", count / 1_000_000.0).replace(".0M", "M")
    }

    /** The plain title of [item] (to name a saved image by), else [fallback]. */
    @JvmStatic
    fun itemTitle(item: FeedItem, fallback: String): String = item.strippedTitle?.takeIf { it.isNotBlank() } ?: fallback
}
