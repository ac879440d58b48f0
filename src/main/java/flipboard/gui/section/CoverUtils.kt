package flipboard.gui.section

import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import resources.R
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import flipboard.service.Section
import java.util.Locale
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import contributors.Contributor

object CoverUtils {
    /** The avatar of someone without a picture: the first letter of [name] on a grey disc of [size] pixels. */
    @JvmStatic
    fun createDefaultAvatar(context: Context, name: String?, size: Int): android.graphics.drawable.Drawable {
        val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.GRAY }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString()
        if (initial != null) {
            paint.color = android.graphics.Color.WHITE
            paint.textSize = size / 2f
            paint.textAlign = android.graphics.Paint.Align.CENTER
            canvas.drawText(initial, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        }
        return android.graphics.drawable.BitmapDrawable(context.resources, bitmap)
    }

    /** Formats a count for a cover: 950, 1.2K, 3.4M. */
    @JvmStatic
    fun formatCount(count: Long): String = when {
        count < 1_000 -> count.toString()
        count < 1_000_000 -> String.format(Locale.getDefault(), "%.1fK", count / 1_000.0).replace(".0K", "K")
        else -> String.format(Locale.getDefault(), "%.1fM", count / 1_000_000.0).replace(".0M", "M")
    }

    /** The name of [item]'s source when its author has no section: its author's name, else its domain. */
    @JvmStatic
    fun getFallbackSourceName(item: FeedItem): String? = item.authorDisplayName ?: item.sourceDomain

    /** The plain title of [item] (to name a saved image by), else [fallback]. */
    @JvmStatic
    fun itemTitle(item: FeedItem, fallback: String): String = item.strippedTitle?.takeIf { it.isNotBlank() } ?: fallback

    /** Shows the line that continuing accepts the terms of use and the privacy policy, with their links. */
    @JvmStatic
    fun setupLegalInfo(textView: TextView, navFrom: String) {
        val context = textView.context
        val terms = "<a href=\"${AppConfig.instance.termsOfUseURLString}\">${context.getString(R.string.terms_of_use)}</a>"
        val privacy = "<a href=\"${AppConfig.instance.privacyPolicyURLString}\">${context.getString(R.string.privacy_policy)}</a>"
        textView.text = Html.fromHtml(context.getString(R.string.topic_picker_legal_info_format, terms, privacy), Html.FROM_HTML_MODE_LEGACY)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** The attribution of [item]: its author and its source, in [color]; null when it has neither. */
    @JvmStatic
    fun formatText(context: Context, section: Section?, item: FeedItem?, color: Int, showAuthor: Boolean, showTime: Boolean, showService: Boolean): CharSequence? {
        val text = listOfNotNull(item?.authorDisplayName?.takeIf { showAuthor }, item?.sourceDomain)
            .filter { it.isNotBlank() }.distinct().joinToString(" • ")
        if (text.isEmpty()) return null
        return SpannableString(text).apply { setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }

    /** Whether the section's tile carries the badge: the section of a verified author or publisher. */
    @JvmStatic
    fun hasBadge(section: Section): Boolean = section.meta.verifiedType != null

    /** A gradient from clear at the top to [color] at [maxAlphaPercent]% at the bottom, in [steps] steps. */
    @JvmStatic
    fun createBottomGradient(color: Int, steps: Int, maxAlphaPercent: Int): Drawable {
        val colors = IntArray(steps) { i ->
            val alpha = 255 * maxAlphaPercent / 100 * i * i / ((steps - 1) * (steps - 1))
            (alpha shl 24) or (color and 0xffffff)
        }
        return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
    }

    /** The first of the first [limit] of [items] that has a picture. */
    @JvmStatic
    fun findItemWithImage(items: List<FeedItem>?, limit: Int): FeedItem? = items?.take(limit)?.firstOrNull { it.availableImage != null }

    /** The line that says where the cover's picture is from: the title of [item], and its author or source. */
    @JvmStatic
    fun getInfoText(item: FeedItem?): String? {
        item ?: return null
        return listOfNotNull(item.title, item.authorDisplayName ?: item.sourceDomain)
            .filter { it.isNotBlank() }.joinToString(" • ").ifEmpty { null }
    }

    /** The people of a magazine's cover: its author (else the author of [item]), then its contributors. */
    @JvmStatic
    fun getContributors(section: Section, item: FeedItem?): List<Contributor> {
        val contributors = ArrayList<Contributor>()
        val authorName = section.authorName ?: item?.authorDisplayName
        if (authorName != null) contributors += Contributor(authorName, section.meta.authorImage ?: item?.authorImage)
        section.contributors?.forEach { commentary ->
            if (contributors.none { it.name == commentary.authorDisplayName }) {
                contributors += Contributor(commentary.authorDisplayName, commentary.authorImage)
            }
        }
        return contributors
    }

    /** The names of [contributors], the first [maxNames] of them, then how many more there are. */
    @JvmStatic
    fun formatContributorNames(contributors: List<Contributor>, maxNames: Int): String? {
        val names = contributors.mapNotNull { it.name }
        if (names.isEmpty()) return null
        val shown = names.take(maxNames).joinToString(", ")
        return if (names.size > maxNames) "$shown +${names.size - maxNames}" else shown
    }
}
