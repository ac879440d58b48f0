package app.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import app.resources.Strings
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object TextHelper {
    /**
     * Builds text for container top view. Either creates a link to the provided ValidSectionLink, or returns the item's
     * actual service and topic display names.
     *
     * @param context            current context
     * @param sectionLink        link for which user should be navigated to if available
     * @param derivedServiceName user facing service name given by text representation
     * @param topicDisplayName   topic or author of item, used for auto magazines
     * @param textColor          color to be used if a sectionLink exists
     * @param textFont           typeface to be used if a sectionLink exists
     * @param derivedBySelf      should link to self
     * @param selfLinkString     clickable "by you" string
     * @return text for the container top view
     */
    fun buildSectionLinkText(
        context: Context, sectionLink: ValidSectionLink?, derivedServiceName: String?,
        topicDisplayName: String?, textColor: Int, textFont: Typeface?,
        derivedBySelf: Boolean, selfLinkString: String?, onClickLink: (sectionLink: ValidSectionLink) -> Unit
    ): CharSequence {
        // The self-derived text ignores sectionLink and both names and carries no link span. A
        // null selfLinkString becomes empty, and trim removes the blank it would leave at either
        // end.
        return if (derivedBySelf) {
            val fullText = context.getString(Strings.derived_by_self_format, selfLinkString ?: "", context.getString(Strings.youtube))
            fullText.trim()
        } else {
            // Null parts are dropped: a single part gets no separator, and both null gives an
            // empty string.
            val derivedSourceStringSegments = listOfNotNull(derivedServiceName, topicDisplayName).joinToString(separator = context.getString(Strings.dot_separator))
            if (sectionLink == null) {
                derivedSourceStringSegments
            } else {
                linkifySpannable(
                    derivedSourceStringSegments,
                    listOf(sectionLink),
                    textColor,
                    textFont,
                    includeUnderline = false,
                    onClickLink
                )
            }
        }
    }

    /**
     * Helper utility for building a CharSequence of the read more comments slice.
     *
     * @param context current context
     * @return character sequence used in comments slice
     */
    fun readMoreText(context: Context): CharSequence {
        val readMoreText = context.getString(Strings.read_more_on_flipboard)
        val spannableStringBuilder = SpannableString.valueOf(readMoreText)
        val readMoreLabel = context.getString(Strings.flipboard_app_title)
        // The label is found case-insensitively; when it is absent the text is returned unstyled.
        val labelStartIndex = spannableStringBuilder.indexOf(readMoreLabel, ignoreCase = true)
        if (labelStartIndex != -1) {
            spannableStringBuilder.setSpan(
                TypefaceSpan(FlipboardManager.instance().getEmphasisTypeface()),
                labelStartIndex,
                labelStartIndex + readMoreLabel.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return spannableStringBuilder
    }

    /**
     * Helper utility to return the time of day greeting used in socialize slice. The output string is built from two
     * pieces of content:
     *
     *  * time of day message
     *  * the current date
     *
     *
     *
     *
     * @param context current context
     * @return greeting message with date and time of day greeting
     */
    fun timeOfDayGreeting(context: Context): String {
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val timeOfDay = calendar[Calendar.HOUR_OF_DAY]
        // Hours 4–11 give morning, 12–18 afternoon, and 19–23 or 0–3 evening, so 3 a.m. counts as
        // evening.
        val greeting: Int = when (timeOfDay) {
            in 4..11 -> Strings.greeting_morning
            in 12..18 -> Strings.greeting_afternoon
            else -> {
                Strings.greeting_evening
            }
        }
        val contextUtils = context.resources
        val greetingString = contextUtils.getString(greeting)
        val month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
        // Always "greeting, newline, month day, year" in this order; only the month name follows
        // the locale.
        return greetingString + "\n" + month + " " + calendar[Calendar.DAY_OF_MONTH] + ", " + calendar[Calendar.YEAR]
    }
}
