package flipboard.gui.section

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import flipboard.model.FeedItem
import flipboard.service.Section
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

    /** The attribution of [item]: its author and its source, in [color]; null when it has neither. */
    @JvmStatic
    fun formatText(context: Context, section: Section?, item: FeedItem?, color: Int, showAuthor: Boolean, showTime: Boolean, showService: Boolean): CharSequence? {
        val text = listOfNotNull(item?.authorDisplayName?.takeIf { showAuthor }, item?.sourceDomain)
            .filter { it.isNotBlank() }.distinct().joinToString(" • ")
        if (text.isEmpty()) return null
        return SpannableString(text).apply { setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }
}
