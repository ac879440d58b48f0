package flipboard.jira.model

import persist.SerializableBase

class IssueResponse(val key: String) : SerializableBase()
