package util

import android.webkit.MimeTypeMap
import androidx.core.text.HtmlCompat
import java.net.URLDecoder

object StringUtil {
    /** The text of an html fragment without its tags and entities. */
    @JvmStatic
    fun stripHTML(html: String): String = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()

    @JvmStatic
    fun getFileExtension(url: String?): String? = MimeTypeMap.getFileExtensionFromUrl(url)?.ifEmpty { null }

    /** [contentType] when known, else the mime type of the file extension [extension]. */
    @JvmStatic
    fun getMimeType(contentType: String?, extension: String?): String? =
        contentType ?: extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase()) }

    /** The url-decoded form of an id taken from a remote id. */
    @JvmStatic
    fun normalize(value: String): String = URLDecoder.decode(value, "UTF-8")
}
