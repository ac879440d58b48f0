package json

/**
 * Writes models to JSON and reads them back, from strings or stored bytes.
 */
object JsonSerializer {

    @JvmStatic
    fun toJson(value: Any?): String? = value?.let { FlipmagVariables.toJson(it) }

    @JvmStatic
    fun <T> fromJson(bytes: ByteArray, type: Class<T>): T? = bytes.fromJsonBytes(type)
}
