package flipboard.jira.model

import k9.c_2
import persist.SerializableBase

class IssueFields(
    val project: Field,
    val components: List<Field>?,
    val labels: List<String>?,
    val issuetype: Field,
    val reporter: Field,
    val summary: String,
    val description: String,

    @c_2("attachment")
    val attachments: List<Attachment>? = null,
) : SerializableBase()
