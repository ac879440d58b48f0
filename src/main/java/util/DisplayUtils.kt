package util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Paint
import android.util.DisplayMetrics
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import flipboard.model.Image
import flipboard.model.Metric

/** Screen metrics, unit conversion, keyboard and other display helpers. */
object DisplayUtils {
    private const val BUNDLE_PACKAGE = "flipboard.boxer.app"

    /** The main thread's handler. */
    @JvmField
    val handler = android.os.Handler(android.os.Looper.getMainLooper())

    /** Runs [runnable] on the main thread, after what is queued there. */
    @JvmStatic
    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    /** Opens [uri] in the app that handles it (the store for market links). */
    @JvmStatic
    fun openExternalUri(context: Context, uri: android.net.Uri) {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
        if (canResolveIntent(context, intent)) context.startActivity(intent)
    }

    /** Shows [activity] full screen: the status and navigation bars hide until swiped in. */
    @JvmStatic
    fun enterFullscreen(activity: Activity) {
        androidx.core.view.WindowInsetsControllerCompat(activity.window, activity.window.decorView).run {
            hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    @JvmStatic
    fun exitFullscreen(activity: Activity) {
        androidx.core.view.WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            .show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
    }

    /** Whether an app on the device can handle [intent]. */
    @JvmStatic
    fun canResolveIntent(context: Context, intent: android.content.Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    private fun metrics(context: Context?): DisplayMetrics = context?.resources?.displayMetrics ?: displayMetrics

    @JvmStatic
    @JvmOverloads
    fun getScreenWidth(context: Context? = null): Int = metrics(context).widthPixels

    @JvmStatic
    fun setTextOrGone(textView: android.widget.TextView?, text: CharSequence?) = ViewUtils.setTextOrGone(textView, text)

    @JvmStatic
    @JvmOverloads
    fun getScreenHeight(context: Context? = null): Int = metrics(context).heightPixels

    /** The height of the system's status bar, 0 where the system has none. */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int = systemDimension(context, "status_bar_height")

    /** The height of the system's navigation bar in the [orientation] (Configuration.ORIENTATION_*). */
    @JvmStatic
    fun getNavBarHeight(context: Context, orientation: Int): Int = systemDimension(context,
        if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) "navigation_bar_height_landscape" else "navigation_bar_height")

    private fun systemDimension(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    @JvmOverloads
    fun screenWidth(context: Context? = null): Int = getScreenWidth(context)

    @JvmStatic
    @JvmOverloads
    fun screenHeight(context: Context? = null): Int = getScreenHeight(context)

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPx(dp, context)
    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * displayMetrics.density + 0.5f).toInt()
    @JvmStatic
    fun dpToPxRoundUp(dp: Float): Int = kotlin.math.ceil(dp * displayMetrics.density).toInt()

    /** [dp] in pixels, at most [height]. */
    @JvmStatic
    fun fitToHeight(dp: Float, height: Int): Int = minOf(dpToPx(dp), height)
    @JvmStatic
    fun fitToHeightRoundDown(dp: Float, height: Int): Int = minOf(kotlin.math.floor(dp * displayMetrics.density).toInt(), height)

    /** The scale (at most 1) at which a [width]×[height] dp image fits on the screen. */
    @JvmStatic
    fun scaleFor(width: Float, height: Float): Float =
        minOf(1f, getScreenWidth() / displayMetrics.density / width, getScreenHeight() / displayMetrics.density / height)

    /** The colour half way between [color1] and [color2]. */
    @JvmStatic
    fun blendColors(color1: Int, color2: Int): Int = androidx.core.graphics.ColorUtils.blendARGB(color1, color2, 0.5f)

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun toPixels(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun pixelsToDp(px: Int, context: Context): Int = pxToDp(px, context)

    /** The peek height of a bottom sheet: two thirds of the screen. */
    @JvmStatic
    fun peekSheetTranslation(): Float = getScreenHeight() * 2f / 3f

    /** The activity a (possibly wrapped) context belongs to. */
    @JvmStatic
    fun findActivity(context: Context?): Activity? {
        var c = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    @JvmStatic
    fun applyFontToPaint(context: Context, paint: Paint) {
        paint.flags = paint.flags or Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
    }

    /** [value] after [prefix]. */
    @JvmStatic
    fun withPrefix(prefix: String, value: String?): String = prefix + value.orEmpty()

    /** Puts [newView] where [oldView] is in its parent, taking its layout params when [keepLayoutParams]. */
    @JvmStatic
    fun replaceView(newView: View, oldView: View, keepLayoutParams: Boolean) {
        val parent = oldView.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(oldView)
        (newView.parent as? ViewGroup)?.removeView(newView)
        parent.removeViewAt(index)
        if (keepLayoutParams) parent.addView(newView, index, oldView.layoutParams) else parent.addView(newView, index)
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity?) {
        if (activity == null) return
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showSoftKeyboard(context: Context, view: View, flags: Int) {
        view.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, flags)
    }

    /** A short horizontal shake of [view], e.g. to reject an input. */
    @JvmStatic
    fun createShakeAnimator(view: View): Animator {
        val d = dpToPx(8, view.context).toFloat()
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, d, -d, d, -d, d / 2, -d / 2, 0f).setDuration(400)
    }

    /** A new file [name] in the folder [dir] of the app's cache, or null when the folder can't be made. */
    @JvmStatic
    fun createCacheFile(context: Context, dir: String, name: String): java.io.File? {
        val folder = java.io.File(context.cacheDir, dir)
        return if (folder.isDirectory || folder.mkdirs()) java.io.File(folder, name) else null
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: String?) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
    }

    @JvmStatic
    fun isBundleInstalled(context: Context?): Boolean = try {
        context?.packageManager?.getPackageInfo(BUNDLE_PACKAGE, 0) != null
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun formatMetric(context: Context, metric: Metric): String? =
        listOfNotNull(metric.value, metric.displayName).joinToString(" ").ifEmpty { null }

    @JvmStatic
    fun imageUrl(image: Image?, service: String?): String? = image?.smallURL ?: image?.image

    /** The http user agent of the device (first) and the app's version name (second). */
    @JvmStatic
    fun getUserAgentInfo(context: Context): Pair<String?, String?> {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return Pair(System.getProperty("http.agent"), version)
    }

    @JvmStatic
    fun userAgentInfo(context: Context): Pair<String?, String?> = getUserAgentInfo(context)

    @JvmStatic
    fun getUserAgents(context: Context): Pair<String?, String?> = getUserAgentInfo(context)
}
