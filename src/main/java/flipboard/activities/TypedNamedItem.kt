package flipboard.activities

/**
 * What the user was acting on when asked to log in: its [type] (1 a topic, 2 a topic feed) and [name].
 */
open class TypedNamedItem(val type: Int, val name: String?, val imageUrl: String? = null)
