package com.flipboard.branch

import com.flipboard.branch.BranchProperties
import io.branch.referral.util.LinkProperties

/**
 * Writes the same keys BranchProperties decodes through SerialName, so a link's data comes back
 * intact. linkType and url are not written here.
 */
fun LinkProperties.addBranchProperties(
    branchProperties: BranchProperties
): LinkProperties = apply {
    // The dollar sign is escaped so the key is the literal "$fallback_url" and not a string
    // template.
    addControlParameter("\$fallback_url", "https://app.example/invite")
    addControlParameter("remote_id", branchProperties.remoteId)
    addControlParameter("section_title", branchProperties.sectionTitle)
    addControlParameter("from_user_name", branchProperties.fromUserName)
    addControlParameter("from_user_image", branchProperties.fromUserImage)
    addControlParameter("from_user_id", branchProperties.fromUserId)
    addControlParameter("from_user", branchProperties.fromUser)
}

/**
 * The data a Branch link carries: what was shared ([remoteId], [sectionTitle]) and who shared it.
 * Read back from the referring parameters Branch hands over when the app opens from a link.
 */
@kotlinx.serialization.Serializable
data class BranchProperties(
    @kotlinx.serialization.SerialName("remote_id") val remoteId: String,
    @kotlinx.serialization.SerialName("from_user") val fromUser: String = "",
    @kotlinx.serialization.SerialName("from_user_id") val fromUserId: String = "",
    @kotlinx.serialization.SerialName("from_user_name") val fromUserName: String = "",
    @kotlinx.serialization.SerialName("section_title") val sectionTitle: String = "",
    @kotlinx.serialization.SerialName("from_user_image") val fromUserImage: String = "",
    @kotlinx.serialization.SerialName("~feature") val linkType: String = "",
    @kotlinx.serialization.SerialName("~referring_link") val url: String = "",
) : deeplink.BranchDeepLink {
    /**
     * sectionId and topicId both return remoteId, and topicTitle returns sectionTitle.
     */
    val sectionId: String get() = remoteId
    val topicTitle: String get() = sectionTitle
    val topicId: String get() = remoteId
    /** The user who shared the link, offered to follow after the topics are picked. */
    val followTarget: String? get() = fromUserId.takeIf { it.isNotEmpty() }
    val userName: String get() = fromUserName
    /** The sharing user's profile section. */
    val userFromSectionId: String get() = fromUser
    override val uri: android.net.Uri
        get() = android.net.Uri.Builder().scheme("flipboard").authority("showSection").appendPath(remoteId).build()
}
