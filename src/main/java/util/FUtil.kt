package util

import android.util.Patterns

/** Helpers of the share flow. */
object FUtil {
    /** The web URLs in [text] from the index [start] on, in the order they appear. */
    @JvmStatic
    fun getUrlsFromText(text: String, start: Int): List<String> {
        val matcher = Patterns.WEB_URL.matcher(text)
        val urls = ArrayList<String>()
        var from = start
        while (from < text.length && matcher.find(from)) {
            urls += matcher.group()
            from = matcher.end()
        }
        return urls
    }
}
