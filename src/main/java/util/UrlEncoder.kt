package util

import java.net.URLEncoder

object UrlEncoder {
    /** Encodes [value] as a UTF-8 url query component; null encodes to an empty string. */
    @JvmStatic
    fun encode(value: String?): String = if (value == null) "" else URLEncoder.encode(value, "UTF-8")
}
