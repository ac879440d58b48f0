package util

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.security.MessageDigest

/** Small numeric, string and map helpers. */
object MathUtils {
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /** The smallest power of two that is at least [value]. */
    @JvmStatic
    fun nextPowerOfTwo(value: Int): Int = if (value <= 1) 1 else Integer.highestOneBit(value - 1) shl 1

    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text == null || text.isEmpty()

    @JvmStatic
    fun equalsIgnoreCase(a: String?, b: String?): Boolean = a.equals(b, ignoreCase = true)

    @JvmStatic
    fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean): Boolean = when (val value = map?.get(key)) {
        is Boolean -> value
        is String -> value.toBoolean()
        is Number -> value.toInt() != 0
        else -> defaultValue
    }

    @JvmStatic
    fun getString(map: Map<String, *>?, key: String, defaultValue: String?): String? = map?.get(key)?.toString() ?: defaultValue

    /** The SHA-1 of [text] as lower-case hex. */
    @JvmStatic
    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** [item] as JSON. */
    @JvmStatic
    fun serializeItem(item: Any?): String? = json.ItemJsonSerializer.toJson(item)
    /** The map under [key] of [map] (empty when there is none). */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, *>, key: String): Map<String, Any> = map[key] as? Map<String, Any> ?: emptyMap()

    @JvmStatic
    fun <T> listOf(items: Array<out T>): List<T> = items.toList()

    /** [json] indented for reading in logs. */
    @JvmStatic
    fun prettyJson(json: String): String = GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json))

    /** [value] as indented JSON, for the debug screens. */
    @JvmStatic
    fun toDebugString(value: Any?): String = GsonBuilder().setPrettyPrinting().create().toJson(value)
}
