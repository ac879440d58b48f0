package flipboard.model

import json.SerializableBase

/**
 * A feed laid out as a magazine cover and pages: the sections it applies to and the header to show.
 */
class NglFeedConfig : SerializableBase() {
    val remoteIds: List<String> = emptyList()
    val headerImageURL: String? = null
    val headerDescription: String? = null
    val headerAuthorName: String? = null
    val headerAuthorRemoteId: String? = null
    val headerAuthorAvatarURL: String? = null
    val numberFirst10Items: Boolean = false
}
