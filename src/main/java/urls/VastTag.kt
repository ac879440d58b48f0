package urls

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** A VAST ad tag: the url the video ad SDK asks for its ad, with its targeting in the query. */
object VastTag {
    /** The tag's url, or null when [tag] is missing or not a url. */
    @JvmStatic
    fun parse(tag: String?): HttpUrl? = tag?.toHttpUrlOrNull()
}
