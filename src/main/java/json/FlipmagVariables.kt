package json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * The app's JSON reading and writing, through one shared [Gson].
 */
object FlipmagVariables {

    private val gson: Gson = GsonBuilder().create()

    @JvmStatic
    fun getGson(): Gson = gson

    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = json?.let { gson.fromJson(it, type) }

    /** The JSON values streamed one after the other in [input], read as [type]. */
    @JvmStatic
    fun <T> fromJsonStreamingGson(input: InputStream, type: Class<T>): JsonStream<T> = JsonStream(input, type, gson)

    @JvmStatic
    fun <T> fromJsonStreaming(input: InputStream, type: Class<T>): JsonStream<T> = fromJsonStreamingGson(input, type)

    @JvmStatic
    fun <T> readStreaming(input: InputStream, type: Class<T>): JsonStream<T> = fromJsonStreamingGson(input, type)

    /** Writes [value] as JSON to [output], which stays open. */
    @JvmStatic
    fun writeJson(value: Any?, output: OutputStream) {
        val writer = OutputStreamWriter(output, StandardCharsets.UTF_8)
        gson.toJson(value, writer)
        writer.flush()
    }

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)
}
