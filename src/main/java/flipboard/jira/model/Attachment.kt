/*
 * Holds an attachment's filename and URL, which Gson reads from the JSON key content.
 */
package flipboard.jira.model

import com.google.gson.annotations.SerializedName
import json.SerializableBase

data class Attachment(

    val filename: String?,

    @SerializedName("content")
    val jsonUrl: String?

) : SerializableBase()
