/*
 * Kotlin shortcuts to the JSON reading and writing of FlipmagVariables. fromJsonBytes decodes the
 * bytes as UTF-8 before parsing them.
 */
package json

import java.nio.charset.StandardCharsets

fun <T> fromJson(json: String?, type: Class<T>): T? = FlipmagVariables.fromJson(json, type)

/**
 * Without this name, the extension would clash on the JVM with the top-level fromJson, since both
 * take a String and a Class.
 */
@JvmName("fromJsonString")
fun <T> String.fromJson(type: Class<T>): T? = FlipmagVariables.fromJson(this, type)

fun Any.toJson(): String = FlipmagVariables.toJson(this)

@JvmName("toJsonOrNull")
fun toJson(value: Any?): String? = FlipmagVariables.toJson(value)

fun <T> ByteArray.fromJsonBytes(type: Class<T>): T? = String(this, StandardCharsets.UTF_8).fromJson(type)
