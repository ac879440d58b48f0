package flipboard.model

import com.google.gson.annotations.SerializedName
import json.SerializableBase

/**
 * A message the app shows the reader once (an edu sheet, a dialog, a tooltip, a snackbar...),
 * as set by the server's user comms.
 */
class UserCommsItem : SerializableBase() {
    @get:JvmName("id")
    val id: String = ""
    val type: UserCommsType? = null
    val displayStyleType: UserCommsDisplayType? = null
    val title: String? = null
    val description: String? = null
    val acceptButtonTitle: String? = null
    val closeButtonTitle: String? = null
    val acceptButtonAction: UserCommsAction? = null
    val pages: List<UserCommsPage>? = null
    // Where a tooltip shows next to its anchor, e.g. "above" or "below"
    val orientation: String? = null
    // How long a snackbar stays, as a Snackbar duration
    val duration: Int = 0

    fun getId(): String = id

    /** Whether the app knows how to show it: it has an id, and a type and display style the app has. */
    fun isValid(): Boolean = id.isNotEmpty() && type != null && displayStyleType != null
}

class UserCommsResponse : SerializableBase() {
    val results: List<UserCommsItem> = emptyList()
}

/**
 * What the accept button does: open the [value] url, or mark the [value] id as shown (a sequence).
 */
class UserCommsAction : SerializableBase() {
    val type: UserCommsActionType? = null
    val value: String? = null
}

/**
 * One page of a full screen user comm.
 */
class UserCommsPage : SerializableBase() {
    val title: String? = null
    val text: String? = null
    val image: Image? = null
    val darkImage: Image? = null
}

enum class UserCommsType {
    @SerializedName("edu")
    EDU,

    @SerializedName("dialog")
    DIALOG,

    @SerializedName("tooltip")
    TOOLTIP,

    @SerializedName("directResponse")
    DIRECT_RESPONSE,
}

enum class UserCommsDisplayType {
    @SerializedName("slideUpSheet")
    SLIDE_UP_SHEET,

    @SerializedName("fullScreen")
    FULL_SCREEN,

    @SerializedName("hint")
    HINT,

    @SerializedName("snackbar")
    SNACKBAR,

    @SerializedName("toast")
    TOAST,
}

enum class UserCommsActionType {
    @SerializedName("sequence")
    SEQUENCE,

    @SerializedName("url")
    URL,
}
