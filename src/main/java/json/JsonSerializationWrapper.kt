package json

/**
 * JSON of generic values (lists, maps) whose type is given by a [TypeToken].
 */
object JsonSerializationWrapper {

    @JvmStatic
    fun <T> fromJson(json: String, typeToken: TypeToken<T>): T =
        FlipmagVariables.getGson().fromJson(json, typeToken.type)

    @JvmStatic
    fun toJson(value: Any?): String = FlipmagVariables.toJson(value)
}
