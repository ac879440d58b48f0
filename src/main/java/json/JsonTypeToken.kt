package json

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** The full generic type of [T], read from a subclass (`object : JsonTypeToken<Map<String, *>>()`), for [JsonHelper]. */
abstract class JsonTypeToken<T> {
    private val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

    fun e(): Type = type
}
