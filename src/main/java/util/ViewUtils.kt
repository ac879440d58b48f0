/*
 * Helpers shared by Java and Kotlin code for list rows, Rx schedulers, resources that may be theme
 * attributes, optional views, and null-tolerant intent and preference reads. Many methods only
 * forward to one implementation, such as getColor, setTextOrGone, observeOnMain or
 * applySchedulers, so a change there reaches every alias.
 */
package util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** View, resource and Rx scheduling helpers shared by the whole app. */
object ViewUtils {

    /** A list row holding one padded TextView, for the plain lists of the pickers. */
    @JvmStatic
    fun createTextRowHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // 16 dp in pixels: density 2.0 gives 32 and density 1.5 gives 24; toInt truncates any
        // fraction.
        val padding = (16 * parent.resources.displayMetrics.density).toInt()
        val textView = TextView(parent.context).apply {
            setPadding(padding, padding, padding, padding)
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed; callers
        // reach the TextView through itemView.
        return object : RecyclerView.ViewHolder(textView) {}
    }

    // ---- Rx scheduling ----

    @JvmStatic
    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /**
     * Same as observeOnMain, as are onMainThread and scheduled below.
     */
    @JvmStatic
    fun <T : Any> observeOnUiThread(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    @JvmStatic
    fun <T : Any> onMainThread(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    @JvmStatic
    fun <T : Any> scheduled(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    /**
     * Subscription runs on the io pool; onIoThread, toAsync and subscribeOnBackground forward
     * here.
     */
    @JvmStatic
    fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T : Any> onIoThread(observable: Observable<T>): Observable<T> = subscribeOnIo(observable)

    @JvmStatic
    fun <T : Any> toAsync(observable: Observable<T>): Observable<T> = subscribeOnIo(observable)

    @JvmStatic
    fun <T : Any> subscribeOnBackground(observable: Observable<T>): Observable<T> = subscribeOnIo(observable)

    /**
     * Only the subscription, and a synchronously emitting source, run on the main thread.
     */
    @JvmStatic
    fun <T : Any> subscribeOnMain(observable: Observable<T>): Observable<T> = observable.subscribeOn(AndroidSchedulers.mainThread())

    /** Runs the work on the io scheduler and delivers the results on the main thread. */
    @JvmStatic
    fun <T : Any> applySchedulers(observable: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(observable))

    @JvmStatic
    fun <T : Any> subscribeAndObserve(observable: Observable<T>): Observable<T> = applySchedulers(observable)

    @JvmStatic
    fun <T : Any> toObservable(observable: Observable<T>): Observable<T> = applySchedulers(observable)

    // ---- resources ----

    /** Resolves [id] to a resource id: a theme attribute is looked up in the context's theme. */
    private fun resolveResId(context: Context, id: Int): Int {
        // getResourceTypeName returns the type part of the id's name, such as "color" or "attr",
        // and throws Resources.NotFoundException for an id such as 0.
        if (context.resources.getResourceTypeName(id) != "attr") return id
        val value = TypedValue()
        // With resolveRefs true, an attribute pointing at a resource leaves its id in resourceId;
        // a missing attribute leaves 0.
        context.theme.resolveAttribute(id, value, true)
        return value.resourceId
    }

    /** The colour of [id], which may be a colour resource or a theme attribute holding a colour. */
    @JvmStatic
    fun getColor(context: Context, id: Int): Int {
        if (context.resources.getResourceTypeName(id) != "attr") return ContextCompat.getColor(context, id)
        val value = TypedValue()
        context.theme.resolveAttribute(id, value, true)
        // An attribute holding a literal such as #ff0000 has no resource id, so the colour is in
        // data; a missing attribute gives 0, transparent.
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    /**
     * This and the four methods below only forward to getColor, so each accepts a colour resource
     * or attribute.
     */
    @JvmStatic
    fun getThemeColor(context: Context, attr: Int): Int = getColor(context, attr)

    @JvmStatic
    fun getAttrColor(context: Context, attr: Int): Int = getColor(context, attr)

    @JvmStatic
    fun resolveColor(context: Context, id: Int): Int = getColor(context, id)

    @JvmStatic
    fun getColorCompat(context: Context, colorRes: Int): Int = getColor(context, colorRes)

    @JvmStatic
    fun getColorFromResource(context: Context, colorRes: Int): Int = getColor(context, colorRes)

    @JvmStatic
    fun getThemeBoolean(context: Context, attr: Int, defaultValue: Boolean): Boolean {
        val value = TypedValue()
        // Only an attribute of boolean type counts; one missing from the theme or of another type,
        // such as an integer, gives defaultValue.
        return if (context.theme.resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) value.data != 0 else defaultValue
    }

    /**
     * An attribute that resolves to nothing becomes id 0, which ContextCompat rejects with
     * Resources.NotFoundException; the !! throws if it returns null.
     */
    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable = ContextCompat.getDrawable(context, resolveResId(context, id))!!

    /**
     * getDimensionPixelSize rounds to whole pixels and makes any nonzero size at least 1.
     */
    @JvmStatic
    fun getDimension(context: Context, id: Int): Int = context.resources.getDimensionPixelSize(resolveResId(context, id))

    /**
     * Infix and binds tighter than ==, so the masked night bits are compared and the mode-type
     * bits of uiMode are ignored.
     */
    @JvmStatic
    fun isNightMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic
    fun isDarkMode(context: Context): Boolean = isNightMode(context)

    /**
     * isFinishing stays false for an activity destroyed without finish(), so isDestroyed is
     * checked too.
     */
    @JvmStatic
    fun isActivityAlive(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed

    // ---- views ----

    /** Shows [text] in [textView], or hides the view when there is no text. */
    @JvmStatic
    fun setTextOrGone(textView: TextView?, text: CharSequence?) {
        if (textView == null) return
        textView.text = text
        // Empty text is still set, clearing old text; GONE frees the view's layout space.
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    @JvmStatic
    fun bindText(textView: TextView?, text: CharSequence?) = setTextOrGone(textView, text)

    /** The value at [fraction] (0 to 1) of the way from [from] to [to]. */
    @JvmStatic
    fun hasOverlayCustomizations(overlays: List<flipboard.model.OverlayCustomizations>?): Boolean = !overlays.isNullOrEmpty()

    /**
     * fraction is not clamped: from 0 to 10, 1.5 gives 15; Java calls it through
     * ViewUtils.INSTANCE.
     */
    fun interpolate(fraction: Float, from: Float, to: Float): Float = from + (to - from) * fraction

    /**
     * Same as setTextOrGone, as are bindText and setOptionalText.
     */
    @JvmStatic
    fun setTextOrHide(textView: TextView?, text: CharSequence?) = setTextOrGone(textView, text)

    @JvmStatic
    fun setOptionalText(textView: TextView, text: CharSequence?) = setTextOrGone(textView, text)

    @JvmStatic
    fun setOptionalDrawable(imageView: ImageView, drawable: Drawable?) {
        imageView.setImageDrawable(drawable)
        imageView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    /** Plain display text of a possibly html-escaped string. */
    @JvmStatic
    fun toDisplayText(text: String): String = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

    // ---- misc ----

    @JvmStatic
    fun getStringExtra(intent: Intent?, name: String): String? = intent?.getStringExtra(name)

    @JvmStatic
    fun getIntExtra(intent: Intent?, name: String, defaultValue: Int): Int = intent?.getIntExtra(name, defaultValue) ?: defaultValue

    /**
     * Gives null when the key is absent; getString throws ClassCastException when the key holds
     * another type.
     */
    @JvmStatic
    fun getStringPref(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)

    /**
     * The returned set belongs to the preferences and must not be modified; copy it before
     * changing it.
     */
    @JvmStatic
    fun getStringSet(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSet(key, null)

    @JvmStatic
    fun <T : Any> addIfNotNull(collection: MutableCollection<T>, item: T?) {
        if (item != null) collection.add(item)
    }

    @JvmStatic
    fun jsonRequestBody(json: String): RequestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
}

/** [ViewUtils.setTextOrHide] as an extension, the form the view holders call. */
fun TextView.setTextOrHide(text: CharSequence?) = ViewUtils.setTextOrHide(this, text)
