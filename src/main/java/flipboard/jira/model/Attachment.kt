package flipboard.jira.model

import k9.c_2
import persist.SerializableBase

data class Attachment(

    val filename: String?,

    @c_2("content")
    val jsonUrl: String?

) : SerializableBase()
