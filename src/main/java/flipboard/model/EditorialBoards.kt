package flipboard.model

import json.SerializableBase

/**
 * Model for editorial boards.
 */
class EditorialBoards(
    val boards: List<TopicInfo>?,
) : SerializableBase()
