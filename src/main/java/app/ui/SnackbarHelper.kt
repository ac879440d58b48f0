package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import com.google.android.material.snackbar.Snackbar
import flipboard.gui.board.MagazineActions
import java.io.File
import java.io.FileOutputStream

/**
 * Snackbars, and the small helpers that go with them: user agents, magazine ids, bitmap files, main-thread checks.
 */
object SnackbarHelper {
    private const val JPEG_QUALITY = 90

    /** Leaves a line in the log of what the user did, read with a crash report. */
    @JvmStatic
    fun log(message: String) {
        android.util.Log.i("flipboard", message)
    }

    /** Records that the user made [magazine], from [navFrom]. */
    @JvmStatic
    fun logMagazine(magazine: flipboard.model.Magazine, navFrom: String?) = MagazineActions.submitVisibilityEvent(
        magazine.magazineVisibility, 1, navFrom, magazine.description?.length, magazine.remoteid, magazine.title)

    /** The file path that [uri] names (a file, or an image in the MediaStore), its address for a web URL; null when unknown. */
    @JvmStatic
    fun getPathFromUri(uri: Uri, context: Context): String? = when (uri.scheme) {
        "file" -> uri.path
        "http", "https" -> uri.toString()
        "content" -> context.contentResolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.DATA), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        else -> null
    }

    /** Shows [view] or takes it out of the layout, fading it in when [animate]. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean, animate: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible && animate) {
            view.alpha = 0f
            view.animate().alpha(1f)
        }
    }

    @JvmStatic
    fun show(view: View, text: CharSequence, duration: Int) {
        Snackbar.make(view, text, duration).show()
    }

    @JvmStatic
    fun show(view: View, activity: Activity, textResId: Int, duration: Int) {
        show(view, activity.getString(textResId), duration)
    }

    @JvmStatic
    fun showRes(view: View, context: Context, textResId: Int, duration: Int) {
        show(view, context.getString(textResId), duration)
    }

    @JvmStatic
    fun showMessage(view: View, activity: Activity, textResId: Int, callback: Snackbar.Callback?) {
        val snackbar = Snackbar.make(view, activity.getString(textResId), Snackbar.LENGTH_LONG)
        callback?.let { snackbar.addCallback(it) }
        snackbar.show()
    }

    @JvmStatic
    fun showWithAction(view: View, activity: Activity, textResId: Int, actionResId: Int, action: () -> Unit) {
        Snackbar.make(view, activity.getString(textResId), Snackbar.LENGTH_LONG)
            .setAction(actionResId) { action() }
            .show()
    }

    /** Opens [url] in the browser; [sectionId] is the section it was opened from, if any. */
    @JvmStatic
    fun openUrl(context: Context, url: String, sectionId: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("extra_section_id", sectionId)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The user agent the app sends: the default one followed by the app and device it runs on.
     */
    @JvmStatic
    fun formatFlipboardAndroidUserAgent(defaultUserAgent: String): String =
        sanitize("$defaultUserAgent Flipboard/Android ${Build.VERSION.RELEASE}(${Build.VERSION.SDK_INT})/${Build.MANUFACTURER}/${Build.MODEL}")

    /**
     * Drops the characters that are not allowed in an HTTP header value.
     */
    @JvmStatic
    fun sanitize(headerValue: String): String = headerValue.filter { it == '\t' || it in '\u0020'..'\u007e' }

    /**
     * The magazine id at the end of a magazine's remote id ("flipboard/magazine%2F<id>").
     */
    @JvmStatic
    fun remoteKey(remoteId: String?): String? = remoteId?.substringAfterLast("%2F")

    @JvmStatic
    fun writeBitmap(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
    }

    /**
     * Reports [label] when it is reached off the main thread.
     */
    @JvmStatic
    fun trace(label: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            logNonFatal(IllegalStateException("$label must run on the main thread"))
        }
    }

    /** Deletes what the app keeps in its cache folder (downloaded articles and images). */
    @JvmStatic
    fun clearCache() {
        flipboard.service.FlipboardManager.instance.appContext.cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
    }
}
