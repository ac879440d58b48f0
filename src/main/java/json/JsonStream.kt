package json

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * The JSON values that a response streams one after the other (e.g. the items of a feed), read one at a time.
 */
class JsonStream<T>(input: InputStream, private val type: Class<T>, private val gson: Gson) : Iterator<T>, Closeable {
    private val reader = JsonReader(InputStreamReader(input, StandardCharsets.UTF_8)).apply { isLenient = true }

    override fun hasNext(): Boolean = reader.peek() != JsonToken.END_DOCUMENT

    override fun next(): T = gson.fromJson(reader, type)

    override fun close() = reader.close()
}

/** Reads all the values that remain in the stream, and closes it. */
fun <T> JsonStream<T>.readAll(): List<T> = use { stream -> stream.asSequence().toList() }
