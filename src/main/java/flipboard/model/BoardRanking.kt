package flipboard.model

import com.google.gson.annotations.SerializedName

/**
 * How the items of a board are ordered; [display] is shown in the board's settings.
 */
enum class BoardRanking(val display: String) {
    @SerializedName("personalized")
    PERSONALIZED("For You"),

    @SerializedName("recency")
    RECENCY("Latest"),
}
