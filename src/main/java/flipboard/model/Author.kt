package flipboard.model

import json.SerializableBase

/**
 * The author of a section or an item, as the server sends it.
 */
class Author : SerializableBase() {
    @JvmField var authorDisplayName: String? = null
    @JvmField var authorUsername: String? = null
    @JvmField var authorDescription: String? = null
    @JvmField var authorImage: Image? = null
    @JvmField var userid: String? = null
    @JvmField var service: String? = null

    /** The name to show for the author. */
    val name: String? get() = authorDisplayName
}
