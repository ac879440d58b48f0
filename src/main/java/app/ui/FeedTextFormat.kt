package app.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import flipboard.model.Author
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import resources.R
import util.StringFormatter.format
import util.nullIfBlank
import java.util.concurrent.TimeUnit

/**
 * Splits the text on spaces and joins the trimmed parts with single spaces.
 */
fun CharSequence.normalizeSpaces() = split(" ").joinToString(" ") { it.trim() }

/**
 * Formats author line by localizing the author label text and linking the text and author links in it.
 */
fun FeedItem.buildAuthorLine(context: Context, linkColor: Int, typeface: Typeface? = null, authorLinkAction: ((ValidSectionLink) -> Unit)? = null): CharSequence? {
    // The linked author section's title wins over the display name; a blank name yields null.
    val authorName = authorSectionLink?.title ?: authorDisplayName
    return authorName?.nullIfBlank()?.let {
        // Only the byline text itself is scanned, so links whose text isn't in it get no span.
        format(context.getString(R.string.byline), it)?.let { authorString ->
            authorString.linkifySpannable(sectionLinks?.mapNotNull { it.toValidSectionLink() }, linkColor, typeface, all = false, onLinkClickAction = authorLinkAction)
        }
    }
}

@JvmName("buildAuthorLineOf")
fun buildAuthorLine(item: FeedItem, context: Context, linkColor: Int, typeface: Typeface?, authorLinkAction: ((ValidSectionLink) -> Unit)?): CharSequence? =
    item.buildAuthorLine(context, linkColor, typeface, authorLinkAction)

@JvmName("attributionDomainOf")
fun getAttributionDomain(url: String): String? = url.getAttributionDomain()

/**
 * Returns the host of this URL unless that host is blacklisted for image attribution.
 */
fun String.getAttributionDomain(): String? = toHttpUrlOrNull()?.run {
    // Exact host match, so a subdomain of a listed host is not excluded; unparseable URLs give
    // null.
    host.takeIf { !AppConfig.current().imageAttributionDomainBlacklist.contains(it) }
}

/**
 * Inserts # character in front of the first occurrence of substring
 */
fun CharSequence.insertHashBefore(substring: String): CharSequence =
        StringBuilder(this).insert(indexOf(substring, 0, ignoreCase = false), '#').toString()

/**
 * Displays text with a drawable images positioned on a specified char location in the text
 */
fun TextView.setTextWithDrawable(stringWithDrawable: CharSequence, drawableToShow: Drawable, char: Char) {
    // ImageSpan draws with the drawable's bounds, so they are set to its natural size first.
    drawableToShow.setBounds(0, 0, drawableToShow.intrinsicWidth, drawableToShow.intrinsicHeight)
    val imageSpan = ImageSpan(drawableToShow)
    val spannableString = SpannableString(stringWithDrawable)
    val addLovedIndex = stringWithDrawable.indexOf(char, 0, ignoreCase = false)
    // The span is placed only when the char exists and is not the last character.
    if (addLovedIndex > -1 && addLovedIndex < stringWithDrawable.length - 1) {
        spannableString.setSpan(imageSpan, addLovedIndex, addLovedIndex + 1, 0)
    }
    text = spannableString
}

/**
 * Formats this timestamp in seconds as a date, with the time when showTime is set.
 */
fun Long.formatDateTime2(context: Context, showTime: Boolean): CharSequence {
    // Seconds to milliseconds, e.g. 90 becomes 90000.
    return DateUtils.formatDateTime(context, this * 1000, if (showTime) {
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
    } else {
        DateUtils.FORMAT_SHOW_DATE
    })
}

/**
 * Joins author names into a byline: one name, two names, or the first name and the count of the others.
 */
fun List<Author>.joinAuthors(context: Context): CharSequence? = map(Author::name).run {
    when (size) {
        0 -> null
        1 -> format(context.getString(R.string.byline), first())
        2 -> format(context.getString(R.string.byline_two_authors), first(), last())
        else -> (size - 1).let {
            format(context.getString(when (it) {
                1 -> R.string.byline_author_and_one_other
                else -> R.string.byline_author_and_others
            }), first(), it)
        }
    }
}

/**
 * Applies alpha and typeface style spans to prefix hash tag symbol to the character sequence.
 */
fun CharSequence.withHashPrefix(): CharSequence {
    val sb = SpannableStringBuilder()
    val alphaSpan = TextAlphaSpan(0.5f)
    val alphaSpanIndex = sb.length
    val typefaceSpan = TypefaceSpan(FlipboardManager.instance.hashTypeface)
    val typefaceSpanIndex = sb.length
    sb.append("# ")
    // INCLUSIVE_EXCLUSIVE spans do not grow with text appended at their end, so the appended text
    // stays unstyled.
    sb.setSpan(typefaceSpan, typefaceSpanIndex, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    sb.setSpan(alphaSpan, alphaSpanIndex, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    sb.append(this)
    // Returns an immutable copy of the builder's text and spans.
    return SpannedString(sb)
}

/**
 * Adds click spans (when onLinkClickAction is present) and typeface spans (when typeface is present)
 * to the section links found in the text, only text and author links unless all is set,
 * and URL spans to all web URLs in the text.
 */
fun CharSequence.linkifySpannable(sectionLinks: List<ValidSectionLink>?, linkColor: Int,
                                  typeface: Typeface? = null, all: Boolean = false,
                                  onLinkClickAction: ((ValidSectionLink) -> Unit)? = null,
                                  includeUnderline: Boolean = false): CharSequence {
    val charSequence = SpannableString.valueOf(this)
    val links = when(all) {
        true -> sectionLinks
        // By default only textLink and author links get spans.
        false -> sectionLinks?.filter { it.type == "textLink" || it.type == "author" }
    }
    links?.forEach { topicPickerSectionLink ->
        (topicPickerSectionLink.referringText?.nullIfBlank() ?: topicPickerSectionLink.title?.nullIfBlank())?.let { content ->
            val indexOfContent = topicPickerSectionLink.referringTextLoc?.firstOrNull() ?: charSequence.indexOf(content)
            if (indexOfContent > -1) {
                if (onLinkClickAction != null) {
                    charSequence.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            onLinkClickAction(topicPickerSectionLink)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = linkColor // Don't underline links
                            ds.isUnderlineText = includeUnderline
                        }
                    }, indexOfContent, indexOfContent + content.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                typeface?.let { charSequence.setSpan(TypefaceSpan(it), indexOfContent, indexOfContent + content.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
            }
        }
    }
    // Web URLs are spanned regardless of section links and may overlap their spans.
    Patterns.WEB_URL.matcher(charSequence).let {
        while (it.find()) {
            val start = it.start()
            val end = it.end()
            charSequence.setSpan(TextSpans.UrlSpan(it.group(), linkColor), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            typeface?.let { charSequence.setSpan(TypefaceSpan(it), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
        }
    }

    return charSequence
}

/**
 * Links all the given [sectionLinks] found in [text] (see [CharSequence.linkifySpannable]), underlined when [includeUnderline].
 */
fun linkifySpannable(text: CharSequence, sectionLinks: List<ValidSectionLink>?, linkColor: Int, typeface: Typeface?,
                     includeUnderline: Boolean, onLinkClickAction: ((ValidSectionLink) -> Unit)?): CharSequence =
    text.linkifySpannable(sectionLinks, linkColor, typeface, all = true, onLinkClickAction = onLinkClickAction, includeUnderline = includeUnderline)

/**
 * Applies the hash prefix to [text] (see [CharSequence.withHashPrefix]).
 */
@JvmName("withHashPrefixOf")
fun withHashPrefix(text: CharSequence): CharSequence = text.withHashPrefix()

/**
 * Makes the section links in the text clickable, in [linkColor], calling [onLinkClick] with the link tapped.
 */
fun CharSequence.toClickableText(sectionLinks: List<ValidSectionLink>?, linkColor: Int, onLinkClick: (ValidSectionLink) -> Unit): CharSequence =
    linkifySpannable(sectionLinks, linkColor, onLinkClickAction = onLinkClick)

/**
 * The remote id without its "auth/" prefix.
 */
fun getAuthStrippedRemoteId(remoteId: String): String = remoteId.removePrefix("auth/")

/**
 * Applies alpha and typeface style spans to prefix short hash tag symbol to the character sequence.
 */
fun CharSequence.withShortHashPrefix(): CharSequence {
    val sb = SpannableStringBuilder()
    // Full opacity and no trailing space, unlike withHashPrefix's half alpha and "# ".
    val alphaSpan = TextAlphaSpan(1f)
    val alphaSpanIndex = sb.length
    val typefaceSpan = TypefaceSpan(FlipboardManager.instance.typeface)
    val typefaceSpanIndex = sb.length
    sb.append("#")
    sb.setSpan(typefaceSpan, typefaceSpanIndex, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    sb.setSpan(alphaSpan, alphaSpanIndex, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    sb.append(this)
    return SpannedString(sb)
}

/**
 * Formats timestamp to an age string.
 */
fun Long.formatAge(context: Context): CharSequence {
    // Timestamps in the future clamp to zero and read as just now.
    val delta = (System.currentTimeMillis() - (this * 1000)).coerceAtLeast(0L)
    return when {
        delta < 60*1000 -> context.getString(R.string.just_now)
        delta < 2*60*1000 -> context.getString(R.string._1_minute_ago)
        // Whole minutes, truncated: 150000 ms gives 2.
        delta < 60*60*1000 -> format(context.getString(R.string.n_minutes_ago), TimeUnit.MILLISECONDS.toMinutes(delta))
        delta < 2*60*60*1000 -> context.getString(R.string._1_hour_ago)
        // From two hours up to a day, e.g. 3.5 hours shows 3.
        delta < 24*60*60*1000 -> format(context.getString(R.string.n_hours_ago), TimeUnit.MILLISECONDS.toHours(delta))
        // 24 to 48 hours reads as yesterday; beyond that days truncate, e.g. 60 hours gives 2.
        delta < 2*24*60*60*1000 -> context.getString(R.string.yesterday)
        else -> format(context.getString(R.string.n_days_ago), TimeUnit.MILLISECONDS.toDays(delta))
    }
}

/**
 * Formats timestamp to a short age string.
 */
fun Long.formatShortAge(context: Context): CharSequence {
    val delta = (System.currentTimeMillis() - (this * 1000)).coerceAtLeast(0L)
    return when {
        delta < 60 * 1000 -> context.getString(R.string.just_now)
        // Unlike formatAge, there is no separate one-minute or one-hour string.
        delta < 60 * 60 * 1000 -> format(context.getString(R.string.n_minutes_ago_short), TimeUnit.MILLISECONDS.toMinutes(delta))
        delta < 24 * 60 * 60 * 1000 -> format(context.getString(R.string.n_hours_ago_short), TimeUnit.MILLISECONDS.toHours(delta))
        delta < 2 * 24 * 60 * 60 * 1000 -> context.getString(R.string.yesterday)
        else -> format(context.getString(R.string.n_days_ago_short), TimeUnit.MILLISECONDS.toDays(delta))
    }
}

/**
 * Formats timestamp to age or date/time string.
 */
fun Long.formatTimestamp(context: Context, useShortStrings: Boolean): CharSequence {
    // Not clamped; a future timestamp gives a negative duration and takes the age path.
    val duration = System.currentTimeMillis() - this * 1000
    return when {
        // Up to seven days shows a relative age, older shows the date without time.
        duration <= DateUtils.WEEK_IN_MILLIS -> if (useShortStrings) formatShortAge(context) else formatAge(context)
        else -> formatDateTime2(context, false)
    }
}
