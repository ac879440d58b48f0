package json

import com.google.gson.JsonParseException
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type

/** Reads and writes JSON with the app's Gson ([FlipmagVariables]), from strings, bytes, streams and files. */
object JsonHelper {
    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T = FlipmagVariables.getGson().fromJson(json, type)

    @JvmStatic
    fun toJson(value: Any?): String = FlipmagVariables.toJson(value)

    @JvmStatic
    fun fromBytes(bytes: ByteArray, type: Type): Any? = FlipmagVariables.getGson().fromJson(String(bytes, Charsets.UTF_8), type)

    /** The value in [input]; input that ends early or isn't JSON reads past its end: ArrayIndexOutOfBoundsException. */
    @JvmStatic
    fun fromStream(input: InputStream, type: Type): Any? = input.use {
        try {
            FlipmagVariables.getGson().fromJson<Any?>(InputStreamReader(it, Charsets.UTF_8), type)
        } catch (e: JsonParseException) {
            throw ArrayIndexOutOfBoundsException("Malformed JSON: ${e.message}")
        }
    }

    @JvmStatic
    fun writeToFile(value: Any?, file: File) {
        file.writeText(toJson(value), Charsets.UTF_8)
    }
}
