package flipboard.jira.model

import json.SerializableBase

/** Use for Jira fields that only require specifying their IDs */
class Field(val id: String) : SerializableBase()
