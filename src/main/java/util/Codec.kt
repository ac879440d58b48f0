package util

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.zip.DeflaterOutputStream

/**
 * Encodings for request bodies.
 */
object Codec {
    /** URL-encodes [value] (UTF-8) for use as a form field value. */
    @JvmStatic
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** Compresses [bytes] in the zlib format, as sent with `Content-Encoding: deflate`. */
    @JvmStatic
    fun deflate(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()
}
