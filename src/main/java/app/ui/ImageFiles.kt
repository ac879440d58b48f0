package app.ui

import android.content.Context
import android.net.Uri

/** Where the images that the user shares are on the device. */
object ImageFiles {
    /** The file path of the image that [url] names: itself when it is a path, else the path of its file or content URI. */
    @JvmStatic
    fun resolvePath(context: Context, url: String): String {
        val uri = Uri.parse(url)
        return if (uri.scheme == null) url else SnackbarHelper.getPathFromUri(uri, context) ?: url
    }
}
