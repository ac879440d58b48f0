/*
 * Carries an issue's fields; project, type and reporter are ID-only Field references, and
 * attachments map to the JSON key attachment, defaulting to null.
 */
package flipboard.jira.model

import com.google.gson.annotations.SerializedName
import json.SerializableBase

class IssueFields(
    val project: Field,
    val components: List<Field>?,
    val labels: List<String>?,
    val issuetype: Field,
    val reporter: Field,
    val summary: String,
    val description: String,

    @SerializedName("attachment")
    val attachments: List<Attachment>? = null,
) : SerializableBase()
