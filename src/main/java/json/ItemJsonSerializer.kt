package json

/**
 * Writes feed items to JSON, e.g. to keep them in the view history.
 */
object ItemJsonSerializer {

    @JvmStatic
    fun toJson(item: Any?): String? = JsonSerializer.toJson(item)
}
