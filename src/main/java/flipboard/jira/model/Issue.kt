/*
 * Wraps an issue's fields as its single top-level fields object.
 */
package flipboard.jira.model

import json.SerializableBase

class Issue(val fields: IssueFields) : SerializableBase()
