package ads

/** Which ad formats an ad query asks for. */
data class AdQueryConfig(
    val needMREC: Boolean = true,
    val needHalfPage: Boolean = true,
    val needFSA: Boolean = true,
    val needPromotedCollection: Boolean = true
)
