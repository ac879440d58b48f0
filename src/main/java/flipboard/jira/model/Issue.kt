package flipboard.jira.model

import persist.SerializableBase

class Issue(val fields: IssueFields) : SerializableBase()
