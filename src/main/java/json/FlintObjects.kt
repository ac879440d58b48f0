package json

/**
 * Readable descriptions of the ad objects received from Flint, for debug logs.
 */
object FlintObjects {

    @JvmStatic
    fun describe(flintObject: Any?): String? = JsonSerializer.toJson(flintObject)
}
