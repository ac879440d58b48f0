package flipboard.model

import json.SerializableBase

/**
 * The ad units a section may show ads from.
 */
class AdHints : SerializableBase() {
    val units: List<AdUnit> = emptyList()
}

/**
 * An ad unit: its network [type] (e.g. "dfp"), its id and the targeting key values to send.
 */
class AdUnit : SerializableBase() {
    val type: String? = null
    val unit_id: String? = null
    val kvs: Map<String, Any>? = null
}
