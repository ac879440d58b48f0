package util

import java.io.File

object HttpUtil {
    @JvmStatic
    fun urlEncode(value: String?): String = UrlEncoder.encode(value)

    /** The mime type of [file] from its extension, or null when unknown. */
    @JvmStatic
    fun getMimeType(file: File): String? = StringUtil.getMimeType(null, file.extension.ifEmpty { null })
}
