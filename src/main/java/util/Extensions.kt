package util

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import activation.ViewActivation
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Small helpers used all over the app as top-level (extension) functions. */

// ---- errors ----

/** Records an error that the app survives. */
fun logNonFatal(throwable: Throwable, message: String? = null) {
    // Uses the given message, else the throwable's own message, else a fixed text.
    Log.e("flipboard", message ?: throwable.message ?: "non-fatal error", throwable)
}

/** Records an error that the app survives, with what it was doing. */
fun recordException(throwable: Throwable, message: String?) = logNonFatal(throwable, message)

/**
 * Java sees both this extension and logNonFatal(Throwable, String?) as static methods with the
 * same signature; this JVM name keeps them apart.
 */
@JvmName("logThrowableNonFatal")
fun Throwable.logNonFatal(message: String? = null) = logNonFatal(this, message)

/** Reports an error to the server's crash log (the non-fatal log). */
fun logToServer(throwable: Throwable) = logNonFatal(throwable)

// ---- resources ----

fun setTextOrGone(textView: TextView?, text: CharSequence?) = ViewUtils.setTextOrGone(textView, text)

fun Context.getColorCompat(colorRes: Int): Int = ViewUtils.getColor(this, colorRes)

fun Context.getAttrColor(attr: Int): Int = ViewUtils.getColor(this, attr)

fun Context.getThemeColor(attr: Int): Int = ViewUtils.getColor(this, attr)

fun Context.findColorByAttr(attr: Int): Int = ViewUtils.getColor(this, attr)

fun getColor(context: Context, id: Int): Int = ViewUtils.getColor(context, id)

fun Context.getDrawableCompat(id: Int): Drawable = ViewUtils.getDrawable(this, id)

fun Context.getAttrBoolean(attr: Int): Boolean = ViewUtils.getThemeBoolean(this, attr, false)

fun isBundleInstalled(context: Context?): Boolean = DisplayUtils.isBundleInstalled(context)

fun SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)

/** This height (of the screen bounds) without the activity's action bar. */
fun Int.contentHeight(activity: Activity): Int {
    val value = TypedValue()
    // When the theme has no actionBarSize, nothing is subtracted. For example, 1920 with a 56dp
    // bar at density 3 (168 px) gives 1752.
    val actionBar = if (activity.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
        TypedValue.complexToDimensionPixelSize(value.data, activity.resources.displayMetrics)
    } else 0
    return this - actionBar
}

// ---- views ----

fun View.activityFromView(): FlipboardActivity = DisplayUtils.findActivity(context) as FlipboardActivity

/**
 * Without this JVM name, it would clash in Java with View.activityFromView(), which compiles to
 * the same signature.
 */
@JvmName("findActivityFromView")
fun activityFromView(view: View): FlipboardActivity = view.activityFromView()

fun hideKeyboard(activity: Activity?) = DisplayUtils.hideSoftKeyboard(activity)

fun Activity.hideSoftInput() = hideKeyboard(this)

fun Context.copyToClipboard(text: String?) = DisplayUtils.copyToClipboard(this, text)

/** The configuration's first locale, as "en_US". */
fun android.content.res.Configuration.localeString(): String = locales[0].toString()

/** [this] text as the body of a JSON attachment. */
fun String.toBodyPart(): RequestBody = toRequestBody("application/json".toMediaType())

fun hideSoftKeyboard(activity: Activity?) = DisplayUtils.hideSoftKeyboard(activity)

/** A shake of [view] telling the user the input was refused. */
fun skew(view: View): Animator = DisplayUtils.createShakeAnimator(view)

/** Marks [this] view tree as the visible (active) page or not. */
fun View.markActive(active: Boolean) = ViewActivation.setActive(this, active)

fun Snackbar.dismissIfShown() {
    if (isShown) dismiss()
}

fun View.showTextSnackbar(context: Context, textRes: Int, duration: Int): Snackbar =
    Snackbar.make(this, context.getString(textRes), duration).also { it.show() }

/** Shows [text] in [textView] with [drawable] drawn in place of the [placeholder] character. */
fun setTextWithDrawable(textView: TextView, text: String, drawable: Drawable, placeholder: Char) {
    val index = text.indexOf(placeholder)
    // When the placeholder is not in the text, the text is shown plain.
    if (index < 0) {
        textView.text = text
        return
    }
    val size = textView.lineHeight
    // The drawable is scaled to the line height and keeps its aspect ratio: 48×24 with lineHeight
    // 30 becomes 60×30. The coerce avoids dividing by zero when the drawable has no intrinsic
    // height.
    drawable.setBounds(0, 0, drawable.intrinsicWidth * size / drawable.intrinsicHeight.coerceAtLeast(1), size)
    val spannable = SpannableString(text)
    // Only the first placeholder in the text is replaced.
    spannable.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    textView.text = spannable
}

/**
 * Upper-cases with the device locale, so the result depends on the user's language.
 */
fun MaterialAlertDialogBuilder.setUpperTitle(title: String): MaterialAlertDialogBuilder =
    setTitle(title.uppercase(Locale.getDefault()))

fun MaterialAlertDialogBuilder.setTitleRes(titleRes: Int): MaterialAlertDialogBuilder = setUpperTitle(context.getString(titleRes))

// ---- text ----

fun format(format: String, vararg args: Any?): String = StringFormatter.format(format, *args)

fun Float.clamp(min: Float, max: Float): Float = MathUtils.clamp(this, min, max)

fun CharSequence.trimmed(): CharSequence = trim()

/**
 * Whitespace-only text becomes null; any other text is kept untrimmed.
 */
fun String.nullIfBlank(): String? = ifBlank { null }

/**
 * The trimmed text, or null when nothing is left after trimming.
 */
fun String.trimToNull(): String? = trim().ifEmpty { null }

/**
 * Null for an empty collection, otherwise the same collection.
 */
fun <C : Collection<*>> C.nullIfEmpty(): C? = ifEmpty { null }

fun Collection<*>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

fun Collection<*>?.hasElements(): Boolean = !isNullOrEmpty()

/** The text of an html fragment without its tags and entities. */
fun String.toPlainText(): String = StringUtil.stripHTML(this)

/** The display form of an html-escaped text. */
fun String.normalize(): CharSequence = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/** This topic title as a hashtag. */
fun String.insertHashBefore(): String = if (startsWith("#")) this else "#$this"

/** [text] with the topic [title] in it written as a hashtag. */
fun insertHashBefore(text: String, title: String?): String {
    if (title.isNullOrEmpty()) return text
    val index = text.indexOf(title)
    return if (index < 0 || (index > 0 && text[index - 1] == '#')) text else text.substring(0, index) + "#" + text.substring(index)
}

// ---- feed items ----

private fun FeedItem.itemWhy(): Any? = additionalUsage?.get("item_why")

/** The item reached the feed because the user follows a person who flipped or liked it. */
fun isFromSocialFollow(item: FeedItem): Boolean = isFromPersonFollow(item) || isFromPersonFollowLike(item)

/**
 * Matches only this exact value; when additionalUsage or item_why is missing, the result is false.
 */
fun isFromPersonFollow(item: FeedItem): Boolean = item.itemWhy() == "person_follow"

fun isFromPersonFollowLike(item: FeedItem): Boolean = item.itemWhy() == "person_follow_like"
