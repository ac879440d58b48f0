/*
 * Holds only the key returned for an issue.
 */
package flipboard.jira.model

import json.SerializableBase

class IssueResponse(val key: String) : SerializableBase()
